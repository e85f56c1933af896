/*
 * Checked exception that OTPService.verifyOTP throws when the backend reports too many attempts.
 */
package ai.dalvevia.keyhound.exceptions;

public class MultipleFailedOTPException extends Exception{
    public MultipleFailedOTPException(String message) {
        super(message);
    }
}

/*
 * Checked exception that OTPService.verifyOTP throws when the backend reports an expired code.
 */
package ai.dalvevia.keyhound.exceptions;

public class OTPExpiredException extends Exception{
    public OTPExpiredException(String message) {
        super(message);
    }
}

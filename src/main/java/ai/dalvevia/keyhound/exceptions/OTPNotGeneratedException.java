/*
 * Checked exception that OTPService.verifyOTP throws when no code was generated for the phone.
 */
package ai.dalvevia.keyhound.exceptions;

public class OTPNotGeneratedException extends Exception{
    public OTPNotGeneratedException(String message) {
        super(message);
    }
}

/*
 * Signals a failed license check; messages are prefixed, and causes are passed up to the base
 * exception.
 */
package taldelin.exception;

public class LicenseException extends EdiProcessingException {

    public LicenseException(String msg) {
        this(msg, null);
    }

    public LicenseException(String msg, Exception cause) {
        super("Failure to verify license. " + msg, cause);
    }
}

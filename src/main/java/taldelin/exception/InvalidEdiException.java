/*
 * Signals invalid EDI; every message gets the "Invalid EDI. " prefix before reaching the base
 * exception.
 */
package taldelin.exception;

public class InvalidEdiException extends EdiProcessingException {

    public InvalidEdiException(String msg) {
        this(msg, null);
    }

    public InvalidEdiException(String msg, Exception cause) {
        super("Invalid EDI. " + msg, cause);
    }
}

/*
 * Signals a missing or invalid JSONata query; each message is prefixed before passing to the base
 * exception.
 */
package taldelin.exception;

public class InvalidJsonataQueryException extends EdiProcessingException {

    public InvalidJsonataQueryException(String msg) {
        this(msg, null);
    }

    public InvalidJsonataQueryException(String msg, Exception cause) {
        super("Missing or invalid JSONata query. " + msg, cause);
    }
}

/*
 * Unchecked base exception for EDI processing errors. Its constructors substitute fallback text
 * when Util.isPresent rejects the message.
 */
package taldelin.exception;

import taldelin.Util;

/**
 * Base runtime exception for all Taldelin EDI processing errors.
 */
public class EdiProcessingException extends RuntimeException {
    
    public EdiProcessingException(String msg) {
        super(Util.isPresent(msg) ? msg : "(no message available)");
    }

    /**
     * The message falls back to the cause's message, then the cause's class name, then a fixed
     * text. A null cause becomes a new RuntimeException, so getCause is never null. For example, a
     * null msg with an IOException that has no message yields "java.io.IOException".
     */
    public EdiProcessingException(String msg, Throwable cause) {
        super(
            Util.isPresent(msg) 
                ?  msg
                : (cause == null)
                    ? "No additional information available."
                    : Util.isPresent(cause.getMessage()) ? cause.getMessage() : cause.getClass().getName(),
             cause == null ? new RuntimeException("No additional information available.") : cause);
    }

    public EdiProcessingException(Throwable cause) {
        super("Internal error in EDI services and its use of the Java JRE", cause);
    }

    @Override
    public String toString() {
        // Appends the cause's message, which may print "null" when that message is absent.
        return getMessage() + (getCause() == null ? "" : " Cause: " + getCause().getMessage());
    }
}

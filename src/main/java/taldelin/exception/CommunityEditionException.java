/*
 * Unchecked exception for features missing from the Community Edition. Each constructor chains to
 * the two-argument one, which puts a fixed text before any message.
 */
package taldelin.exception;

public class CommunityEditionException extends EdiProcessingException {

    public CommunityEditionException() {
        this(null, null);
    }

    public CommunityEditionException(String msg) {
        this(msg, null);
    }

    public CommunityEditionException(String msg, Throwable cause) {
        super("Feature not included in the Community Edition" + (msg == null ? "" : msg), cause);
    }
}

/*
 * Unchecked exception carrying either a message or a wrapped cause.
 */
package app.cache.manager;

public class SessionException extends RuntimeException {

    public SessionException(String message) {
        super(message);
    }

    public SessionException(Throwable ex) {
        super(ex);
    }
}

package f.g.q.client;

/**
 * Minimal logging sink: plain messages and errors with a cause.
 */
public interface AppLogger {

    void logMessage(String message);

    void logError(String message, Throwable error);
}

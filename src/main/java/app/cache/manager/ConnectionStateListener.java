package app.cache.manager;

/**
 * Told when the connection state changes and the proxy should be re-checked.
 */
public interface ConnectionStateListener {
    /**
     * The flags tell the listener how to run the proxy re-check.
     */
    void onChanged(boolean useTestUrl, boolean firstTry);
}

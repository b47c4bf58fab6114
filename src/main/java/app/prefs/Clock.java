package app.prefs;

/**
 * Provides the current time.
 */
public interface Clock {
    /**
     * Returns the current time in milliseconds.
     *
     * @return  Current time
     */
    long getTimeMillis();
}

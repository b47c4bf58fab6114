package app.prefs;

/**
 * States of the network redirect service.
 *
 */
public enum ServiceState2 {
    /**
     * Lifecycle states reported to RedirectStateListener.
     */
    STARTING,
    STARTED,
    STOPPING,
    STOPPED,
}

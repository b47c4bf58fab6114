package app.prefs;

/**
 * Redirect state transitions
 *
 */
public interface RedirectStateListener {

    /**
     * Called when redirect state changes (e.g. started)
     * @param state the new redirect state
     */
    void onNetworkTrafficRedirectingStateChange(ServiceState2 state);
}

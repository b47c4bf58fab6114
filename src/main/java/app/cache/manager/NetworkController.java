package app.cache.manager;

import com.velledex.common.config.MoboConfig;

import app.prefs.ResultCallback;

/**
 * Starts, restarts and stops the cache manager, and applies network actions.
 */
public interface NetworkController {

    /** Network actions that the controller can apply. */
    enum Action {
        /**
         * The only action applyAction can be given.
         */
        DISABLE_IPV6
    }

    /**
     * Hands over the statistics reporter and the callbacks the controller reports through; the
     * meaning of the boolean result is up to the implementation.
     */
    boolean initialize(StatusReporter statusReporter,
            ResultCallback<MoboConfig> moboConfigResultCallback,
            ResultCallback<Void> voidResultCallback,
            ResultCallback<SessionException> sessionResultCallback);

    CacheManagerApi getStatus();

    void setEnabled(boolean enabled);

    void reset();

    void update(StatusReporter statusReporter);

    String getName();

    void applyAction(Action action);
}

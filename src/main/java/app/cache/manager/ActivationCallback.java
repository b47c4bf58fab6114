package app.cache.manager;

import com.velledex.cacheengine.manager.ManagedConfigIntentService;

import app.prefs.ResultCallback;

/**
 * Receives the outcome of the activation that the managed configuration started.
 */
public class ActivationCallback implements ResultCallback<Boolean> {

    public final ManagedConfigIntentService service;

    public ActivationCallback(ManagedConfigIntentService service) {
        this.service = service;
    }

    @Override
    public void callback(Boolean activated) {
        // A null result is logged as a failure, the same as false.
        if (Boolean.TRUE.equals(activated)) {
            ManagedConfigIntentService.logger.warn("Managed configuration activation succeeded");
        } else {
            ManagedConfigIntentService.logger.error("Managed configuration activation failed");
        }
    }
}

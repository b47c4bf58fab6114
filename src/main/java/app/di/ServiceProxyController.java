package app.di;

import app.cache.manager.NetworkStateController;

import org.slf4j.Logger;

/**
 * Applies a change of a protection feature (safe DNS, domain blocking) to the running service:
 * the tunnel is restarted so that it is built again with the feature's new state.
 */
public final class ServiceProxyController {

    private ServiceProxyController() {
    }

    /**
     * enabled only goes into the log. The restart is requested through setRetrying(true) the same
     * way for either state.
     */
    public static void applyFeatureState(Logger logger, NetworkStateController serviceState, boolean enabled) {
        logger.warn("Feature state changed to {}, restarting the tunnel", enabled);
        serviceState.setRetrying(true);
    }
}

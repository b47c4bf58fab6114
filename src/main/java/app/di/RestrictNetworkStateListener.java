package app.di;

import com.google.common.eventbus.Subscribe;
import com.velledex.common.config.MoboConfigInstance;

import app.bandwidth.NetworkRestrictions;
import app.prefs.ServiceState2;

/**
 * Resolves the restricted apps again each time traffic redirecting starts, so that apps
 * installed since the last start get their uids.
 */
public class RestrictNetworkStateListener {

    public final NetworkRestrictions restrictions;

    public RestrictNetworkStateListener(AppModule module, NetworkRestrictions restrictions) {
        this.restrictions = restrictions;
    }

    /**
     * The event bus calls this for every ServiceState2 posted. Only STARTING reloads.
     */
    @Subscribe
    public void onEvent(ServiceState2 state) {
        if (state == ServiceState2.STARTING) {
            AppModule.LOG.debug("Redirecting starts, resolving restricted apps again");
            // Reads the current config instance, not a config carried by the event.
            restrictions.loadRestrictions(MoboConfigInstance.get().getGlobal());
        }
    }
}

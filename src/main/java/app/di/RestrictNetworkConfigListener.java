package app.di;

import app.bandwidth.NetworkRestrictions;
import app.cache.manager.MessageEventListener;
import app.prefs.ConfigUpdateEvent;

/**
 * Reloads the network restrictions (allowed / blocked apps and hosts) when a new configuration
 * is posted on the event bus.
 */
public class RestrictNetworkConfigListener extends MessageEventListener {

    public final NetworkRestrictions restrictions;

    public RestrictNetworkConfigListener(AppModule module, NetworkRestrictions restrictions) {
        this.restrictions = restrictions;
    }

    @Override
    public void handleMessage(ConfigUpdateEvent msg) {
        // An update without a config leaves the current restrictions in place.
        if (msg.config != null) {
            AppModule.LOG.debug("Reloading network restrictions for the new config");
            // Only the global section of the config is read.
            restrictions.loadRestrictions(msg.config.getGlobal());
        }
    }
}

package app.core.engine.service;

import android.content.Context;

import app.cache.manager.ProxyStateListener;
import app.prefs.PreferencesApi;

/**
 * The platform's restriction on starting the app's services from the background: when enabled,
 * a service is started in the foreground (ServiceStarter). The start sets it from the client's
 * configuration.
 */
public class PlatformRestrictionsImpl implements ProxyStateListener {

    public final Context context;
    public final PreferencesApi preferences;
    /**
     * The field is volatile so a value set by setEnabled on one thread is seen by isEnabled on
     * another. It starts false until something sets it.
     */
    public volatile boolean enabled;

    public PlatformRestrictionsImpl(Context context, PreferencesApi preferences) {
        this.context = context;
        this.preferences = preferences;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}

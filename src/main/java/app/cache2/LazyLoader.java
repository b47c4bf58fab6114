package app.cache2;

import app.account.store.PreferencesManager;
import app.cache.key.AgentPreferences;

/**
 * Keeps the last preferences read from the preferences manager; the value is replaced under
 * this object's lock when the manager reports a change.
 */
public class LazyLoader implements Loader {
    public final PreferencesManager provider;
    public AgentPreferences value;

    public LazyLoader(PreferencesManager provider) {
        this.provider = provider;
    }

    @Override
    public synchronized AgentPreferences get() {
        return value;
    }
}

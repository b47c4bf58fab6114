/*
 * Dagger factory that builds a new ManualModeController from the preferences API and the
 * AgentSettingsStore each time get is called.
 */
package app.di;

import app.cache.usage.AgentSettingsStore;
import app.cache.manager.ManualModeController;
import app.prefs.PreferencesApi;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@DaggerGenerated
public final class ManagerFactory implements Factory {

    public final AppModule module;
    public final Provider<PreferencesApi> prefsProvider;
    public final Provider<AgentSettingsStore> versionProvider;

    public ManagerFactory(AppModule module,
                          Provider<PreferencesApi> prefsProvider,
                          Provider<AgentSettingsStore> versionProvider) {

        this.module = module;
        this.prefsProvider = prefsProvider;
        this.versionProvider = versionProvider;
    }

    @Override
    public Object get() {
        // Preferences are fetched first and the settings store second, in the order the
        // ManualModeController constructor takes them. The null check passes the fresh object
        // through.
        return Preconditions.checkNotNullFromProvides(new ManualModeController(prefsProvider.get(), versionProvider.get()));
    }

}

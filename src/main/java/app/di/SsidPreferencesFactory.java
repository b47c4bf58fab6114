/*
 * Assembles a WifiSsidTracker from a Context, an SsidSessionTracker and a PreferencesApi taken
 * from three providers, plus a PrefStoreFactory made here from the same Context, and returns it
 * typed as AgentSettingsStore. Every get() call fetches all three dependencies, builds new factory
 * and tracker instances, logs the tracker and applies Dagger's non-null check.
 */
package app.di;

import android.content.Context;

import app.cache.usage.AgentSettingsStore;
import app.cache.manager.SsidSessionTracker;
import app.prefs.PreferencesApi;
import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.Objects;

import javax.inject.Provider;

@DaggerGenerated
public final class SsidPreferencesFactory implements Factory {
    public final AppModule module;

    public final Provider<Context> contextProvider;

    public final Provider<SsidSessionTracker> scanHelperProvider;

    public final Provider<PreferencesApi> preferenceStoreProvider;

    public SsidPreferencesFactory(
        AppModule module,
        Provider<Context> contextProvider,
        Provider<SsidSessionTracker> scanHelperProvider,
        Provider<PreferencesApi> preferenceStoreProvider) {
      this.module = module;
      this.contextProvider = contextProvider;
      this.scanHelperProvider = scanHelperProvider;
      this.preferenceStoreProvider = preferenceStoreProvider;
    }

    @Override
    public Object get() {  
    	AppModule module = this.module;
    	Context context = contextProvider.get();
    	SsidSessionTracker scanHelper = scanHelperProvider.get();
    	PreferencesApi prefs = preferenceStoreProvider.get();
    	// All three providers have already been called here, so a null module fails only after
    	// their work is done.
    	Objects.requireNonNull(module);
    	// provider body inlined from the module
    	PrefStoreFactory prefFactory = new PrefStoreFactory(context);
    	WifiSsidTracker ssidPreferences = new WifiSsidTracker(context, scanHelper, prefs, prefFactory);
    	AppModule.logger.debug("provideSSIDPreferences: {}", ssidPreferences.toString());
        return (AgentSettingsStore) Preconditions.checkNotNullFromProvides(ssidPreferences);
    }
}

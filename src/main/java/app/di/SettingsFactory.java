/*
 * Dagger factory that exposes the provided PrefStore as the CacheEngineSettings binding by casting
 * that same object, without copying or wrapping it.
 */
package app.di;

import app.prefs.PrefStore;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@DaggerGenerated
public final class SettingsFactory implements Factory<CacheEngineSettings> {
    public final AppModule module;

    public final Provider<PrefStore> preferencesProvider;

    public SettingsFactory(AppModule module, Provider<PrefStore> preferencesProvider) {
        this.module = module;
        this.preferencesProvider = preferencesProvider;
    }

    @Override
    public CacheEngineSettings get() {
        PrefStore preferences = preferencesProvider.get();
        // The cast is checked at run time, so get() throws ClassCastException if the PrefStore
        // instance is not also a CacheEngineSettings.
        return Preconditions.checkNotNullFromProvides((CacheEngineSettings) preferences);
    }
}

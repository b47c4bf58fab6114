/*
 * Dagger factory that builds a PreferenceChangeListener from the provided PrefStore, PrefDefaults
 * and ResponseHandler, registers it on the provided SharedPreferences and returns it. Registration
 * is a side effect of get(), so each call adds one more listener to the preferences object.
 */
package app.di;

import android.content.SharedPreferences;

import app.prefs.PrefDefaults;
import app.prefs.PrefStore;
import app.cache.usage.ResponseHandler;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@DaggerGenerated
public final class PreferenceListenerFactory implements Factory<SharedPreferences.OnSharedPreferenceChangeListener> {
    public final AppModule module;

    public final Provider<SharedPreferences> preferencesProvider;

    public final Provider<PrefStore> prefStoreProvider;

    public final Provider<PrefDefaults> prefDefaultsProvider;

    public final Provider<ResponseHandler> responseHandlerProvider;

    public PreferenceListenerFactory(
            AppModule module,
            Provider<SharedPreferences> preferencesProvider,
            Provider<PrefStore> prefStoreProvider,
            Provider<PrefDefaults> prefDefaultsProvider,
            Provider<ResponseHandler> responseHandlerProvider) {
        this.module = module;
        this.preferencesProvider = preferencesProvider;
        this.prefStoreProvider = prefStoreProvider;
        this.prefDefaultsProvider = prefDefaultsProvider;
        this.responseHandlerProvider = responseHandlerProvider;
    }

    @Override
    public SharedPreferences.OnSharedPreferenceChangeListener get() {
        SharedPreferences preferences = preferencesProvider.get();
        PrefStore prefStore = prefStoreProvider.get();
        PrefDefaults prefDefaults = prefDefaultsProvider.get();
        ResponseHandler listener = responseHandlerProvider.get();
        // The listener itself does not receive the SharedPreferences; that object is used only to
        // register it.
        PreferenceChangeListener changeListener = new PreferenceChangeListener(prefStore, prefDefaults, listener);
        // Registration comes before logging and the null check, and a newly constructed listener
        // cannot be null, so the check always passes.
        preferences.registerOnSharedPreferenceChangeListener(changeListener);
        AppModule.LOGGER.debug("provideOnSharedPreferenceChangeListener: {}", changeListener.toString());
        // The returned object is the one that was registered, so code that wants to unregister it
        // must keep this reference.
        return Preconditions.checkNotNullFromProvides(changeListener);
    }
}

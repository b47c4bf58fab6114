/*
 * Dagger factory for BlacklistUpdater: each get call draws a value from each of the three
 * providers and builds a new updater from the reader factory and blacklist store. Every call
 * therefore returns a distinct instance with its own executor.
 */
package app.blacklist;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import app.cache.reader.ReaderFactory;
import app.device.identity.BlacklistStore;
import app.prefs.PreferencesApi;

import javax.inject.Provider;

@DaggerGenerated
public final class BlacklistUpdaterFactory implements Factory<BlacklistUpdater> {
    public final Provider<ReaderFactory> fileProvider;
    public final Provider<BlacklistStore> storeProvider;
    public final Provider<PreferencesApi> settingsProvider;

    public BlacklistUpdaterFactory(Provider<ReaderFactory> fileProviderParam, Provider<BlacklistStore> storeProviderParam, Provider<PreferencesApi> settingsProviderParam) {
        fileProvider = fileProviderParam;
        storeProvider = storeProviderParam;
        settingsProvider = settingsProviderParam;
    }

    @Override
    public BlacklistUpdater get() {
        ReaderFactory readerFactory = fileProvider.get();
        BlacklistStore store = storeProvider.get();
        PreferencesApi settings = settingsProvider.get();
        return new BlacklistUpdater(readerFactory, store);
    }
}

package app.core.net.blacklist;

import app.blacklist.BlacklistUpdater;
import app.cache.reader.ReaderFactory;
import app.device.identity.BlacklistStore;
import app.prefs.PreferencesApi;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Creates the domain blacklist updater on every get().
 */
@DaggerGenerated
public final class DomainBlacklistUpdaterImpl_Factory implements Factory {
  public final Provider<ReaderFactory> timeSourceProvider;

  public final Provider<BlacklistStore> blacklistProvider;

  public final Provider<PreferencesApi> prefsProvider;

  public DomainBlacklistUpdaterImpl_Factory(Provider<ReaderFactory> timeSourceProvider, Provider<BlacklistStore> blacklistProvider, Provider<PreferencesApi> prefsProvider) {
    this.timeSourceProvider = timeSourceProvider;
    this.blacklistProvider = blacklistProvider;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public Object get() {
    return new BlacklistUpdater(timeSourceProvider.get(), blacklistProvider.get());
  }
}

package app.bandwidth;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import app.prefs.PreferencesApi;

import javax.inject.Provider;

/**
 * Builds BandwidthManager with a fresh value from each provider on every get() call.
 */
@DaggerGenerated
public final class BandwidthManagerFactory implements Factory<BandwidthManager> {
  public final Provider<PreferencesApi> settingsProvider;

  public final Provider<AppIdResolver> appIdResolverProvider;

  public BandwidthManagerFactory(Provider<PreferencesApi> settingsProvider,
      Provider<AppIdResolver> appIdResolverProvider) {
    this.settingsProvider = settingsProvider;
    this.appIdResolverProvider = appIdResolverProvider;
  }

  @Override
  public BandwidthManager get() {
    return new BandwidthManager(settingsProvider.get(), appIdResolverProvider.get());
  }
}

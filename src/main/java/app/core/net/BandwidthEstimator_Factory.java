package app.core.net;

import app.bandwidth.AppIdResolver;
import app.bandwidth.BandwidthManager;
import app.prefs.PreferencesApi;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Creates a bandwidth estimator on every get().
 */
@DaggerGenerated
public final class BandwidthEstimator_Factory implements Factory {
  public final Provider<PreferencesApi> prefsProvider;

  public final Provider<AppIdResolver> resolverProvider;

  public BandwidthEstimator_Factory(Provider<PreferencesApi> prefsProvider, Provider<AppIdResolver> resolverProvider) {
    this.prefsProvider = prefsProvider;
    this.resolverProvider = resolverProvider;
  }

  @Override
  public Object get() {
    return new BandwidthManager(prefsProvider.get(), resolverProvider.get());
  }
}

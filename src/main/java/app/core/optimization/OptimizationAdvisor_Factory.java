package app.core.optimization;

import app.bandwidth.AppIdResolver;
import app.cache.usage.QuotaTracker;
import app.optimization.DataOptimizer;
import app.prefs.PreferencesApi;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Creates an optimisation advisor on every get().
 */
@DaggerGenerated
public final class OptimizationAdvisor_Factory implements Factory {
  public final Provider<PreferencesApi> prefsProvider;

  public final Provider<AppIdResolver> resolverProvider;

  public final Provider<QuotaTracker> quotaProvider;

  public OptimizationAdvisor_Factory(Provider<PreferencesApi> prefsProvider, Provider<AppIdResolver> resolverProvider, Provider<QuotaTracker> quotaProvider) {
    this.prefsProvider = prefsProvider;
    this.resolverProvider = resolverProvider;
    this.quotaProvider = quotaProvider;
  }

  @Override
  public Object get() {
    return new DataOptimizer(prefsProvider.get(), resolverProvider.get(), quotaProvider.get());
  }
}

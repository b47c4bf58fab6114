/*
 * Dagger factory that builds a new DataOptimizer on every get() call, pulling each dependency from
 * its provider at that moment; the constructor stores the three providers.
 */
package app.optimization;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import app.bandwidth.AppIdResolver;
import app.cache.usage.QuotaTracker;
import app.prefs.PreferencesApi;

import javax.inject.Provider;

@DaggerGenerated
public final class DataOptimizerFactory implements Factory<DataOptimizer> {
    public final Provider<AppIdResolver> uidResolverProvider;
    public final Provider<QuotaTracker> quotaProvider;
    public final Provider<PreferencesApi> settingsProvider;

    @Override // javax.inject.Provider
    public DataOptimizer get() {
        // Argument order follows the DataOptimizer constructor (settings, resolver, quota);
        // globalConfig is left null on each new instance.
        return new DataOptimizer(this.settingsProvider.get(), this.uidResolverProvider.get(), this.quotaProvider.get());
    }

    public DataOptimizerFactory(Provider<PreferencesApi> settingsProvider, Provider<AppIdResolver> uidResolverProvider, Provider<QuotaTracker> quotaProvider) {
        this.settingsProvider = settingsProvider;
        this.uidResolverProvider = uidResolverProvider;
        this.quotaProvider = quotaProvider;
    }
}

package app.core.engine;

import app.cache.usage.QuotaTracker;
import app.core.platform.ServerQuotaMonitor;
import app.di.AppModule;
import app.prefs.PreferencesApi;
import f.g.q.j.database.DaoProvider;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides the data usage monitor (the server quota left) over the data usage database.
 */
@DaggerGenerated
public final class MobolizeModule_ProvideDataUsageMonitorFactory implements Factory<QuotaTracker> {
  public final AppModule module;

  public final Provider<DaoProvider> dataUsageDataSourceFactoryProvider;

  public final Provider<PreferencesApi> prefsProvider;

  public MobolizeModule_ProvideDataUsageMonitorFactory(AppModule module,
      Provider<DaoProvider> dataUsageDataSourceFactoryProvider, Provider<PreferencesApi> prefsProvider) {
    this.module = module;
    this.dataUsageDataSourceFactoryProvider = dataUsageDataSourceFactoryProvider;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public QuotaTracker get() {
    // The monitor is built from the DAO provider alone; the preferences are not passed in. The
    // binding is typed as QuotaTracker, and each call builds a new monitor.
    return Preconditions.checkNotNullFromProvides(new ServerQuotaMonitor(dataUsageDataSourceFactoryProvider.get()));
  }
}

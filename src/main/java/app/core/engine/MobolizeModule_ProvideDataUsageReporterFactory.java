package app.core.engine;

import app.cache.manager.SsidSessionTracker;
import app.di.AppModule;
import f.g.q.j.database.DaoProvider;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides the tracker of the Wi-Fi sessions, over the sessions' table.
 */
@DaggerGenerated
public final class MobolizeModule_ProvideDataUsageReporterFactory implements Factory {
  public final AppModule module;

  public final Provider<DaoProvider> daoProvider;

  public MobolizeModule_ProvideDataUsageReporterFactory(AppModule module, Provider<DaoProvider> daoProvider) {
    this.module = module;
    this.daoProvider = daoProvider;
  }

  @Override
  public Object get() {
    // getRequestDao() runs on every get(), so each tracker gets the DAO the provider gives at that
    // moment.
    return Preconditions.checkNotNullFromProvides(new SsidSessionTracker(daoProvider.get().getRequestDao()));
  }
}

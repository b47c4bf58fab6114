package app.core.engine;

import android.content.Context;
import app.alerts.ProblemReportHelper;
import app.di.AppModule;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides the problem report helper.
 */
@DaggerGenerated
public final class MobolizeModule_ProvideProblemReportHelperFactory implements Factory {
  public final AppModule module;

  public final Provider<Context> contextProvider;

  public MobolizeModule_ProvideProblemReportHelperFactory(AppModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  /**
   * Each call builds a new ProblemReportHelper over the Context the provider returns; nothing is
   * cached in this factory.
   */
  @Override
  public Object get() {
    return Preconditions.checkNotNullFromProvides(new ProblemReportHelper(contextProvider.get()));
  }
}

package app.core.engine;

import app.cache.manager.ReporterFactory;
import app.di.AppModule;
import app.report.events.EventDispatcher;
import com.velledex.common.config.MoboConfigInstance;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides the subscription manager that sends the app's report events.
 */
@DaggerGenerated
public final class MobolizeModule_ProvideSubscriptionManagerFactory implements Factory {
  public final AppModule module;

  public final Provider<ReporterFactory> repositoryProvider;

  public MobolizeModule_ProvideSubscriptionManagerFactory(AppModule module, Provider<ReporterFactory> repositoryProvider) {
    this.module = module;
    this.repositoryProvider = repositoryProvider;
  }

  /**
   * Each call builds a new EventDispatcher from a freshly resolved repository. The global
   * reporting configuration is read at that moment, so a dispatcher built later gets whatever
   * configuration is current then.
   */
  @Override
  public Object get() {
    // The reporting configuration comes from the app's configuration, loaded before the component.
    return Preconditions.checkNotNullFromProvides(new EventDispatcher(repositoryProvider.get(),
        MoboConfigInstance.get().getGlobal().getReporting()));
  }
}

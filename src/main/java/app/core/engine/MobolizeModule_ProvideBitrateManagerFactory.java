package app.core.engine;

import app.bandwidth.BandwidthManager;
import app.cache.usage.ResponseHandler;
import app.di.AppModule;
import app.prefs.PreferencesApi;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides the bandwidth estimator as the bitrate manager.
 */
@DaggerGenerated
public final class MobolizeModule_ProvideBitrateManagerFactory implements Factory {
  public final AppModule module;

  public final Provider<ResponseHandler> eventBusProvider;

  public final Provider<PreferencesApi> prefsProvider;

  public final Provider<BandwidthManager> estimatorProvider;

  public MobolizeModule_ProvideBitrateManagerFactory(AppModule module, Provider<ResponseHandler> eventBusProvider, Provider<PreferencesApi> prefsProvider, Provider<BandwidthManager> estimatorProvider) {
    this.module = module;
    this.eventBusProvider = eventBusProvider;
    this.prefsProvider = prefsProvider;
    this.estimatorProvider = estimatorProvider;
  }

  /**
   * Returns the estimator binding's own object, so the bitrate manager and the estimator are one
   * instance whenever that binding is scoped. Only estimatorProvider is read here.
   */
  @Override
  public Object get() {
    return Preconditions.checkNotNullFromProvides(estimatorProvider.get());
  }
}

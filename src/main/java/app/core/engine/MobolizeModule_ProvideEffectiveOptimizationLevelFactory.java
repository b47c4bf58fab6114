package app.core.engine;

import app.cache.CompressionProxyState;
import app.cache.usage.ResponseHandler;
import app.di.AppModule;
import app.optimization.DataOptimizer;
import app.prefs.NetworkPolicy;
import app.prefs.PreferencesApi;
import com.velledex.common.config.DataCompressionProxyManager;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides the optimisation advisor as the effective optimisation level.
 */
@DaggerGenerated
public final class MobolizeModule_ProvideEffectiveOptimizationLevelFactory implements Factory {
  public final AppModule module;

  public final Provider<ResponseHandler> eventBusProvider;

  public final Provider<DataOptimizer> advisorProvider;

  public final Provider<DataCompressionProxyManager> dcpManagerProvider;

  public final Provider<CompressionProxyState> stateProvider;

  public final Provider<PreferencesApi> prefsProvider;

  public MobolizeModule_ProvideEffectiveOptimizationLevelFactory(AppModule module, Provider<ResponseHandler> eventBusProvider, Provider<DataOptimizer> advisorProvider, Provider<DataCompressionProxyManager> dcpManagerProvider, Provider<CompressionProxyState> stateProvider, Provider<PreferencesApi> prefsProvider) {
    this.module = module;
    this.eventBusProvider = eventBusProvider;
    this.advisorProvider = advisorProvider;
    this.dcpManagerProvider = dcpManagerProvider;
    this.stateProvider = stateProvider;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public Object get() {
    return Preconditions.checkNotNullFromProvides((NetworkPolicy) advisorProvider.get());
  }
}

package app.core.engine;

import app.cache.CompressionProxyState;
import app.cache.usage.ResponseHandler;
import app.di.AppModule;
import app.di.GlobalConfigUpdater;
import app.di.SettingsUpdater;
import app.optimization.DataOptimizer;
import app.prefs.NetworkPolicy;
import app.prefs.PreferencesApi;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.config.MoboConfigInstance;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides the optimisation advisor as the effective optimisation level, with the loaded config's
 * global section set and the updaters that keep it and the compression proxy's config current
 * registered on the event bus.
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
    DataOptimizer advisor = advisorProvider.get();
    // The global section is set before the updaters are registered, so the advisor has a config
    // even before any event arrives. If MoboConfigInstance.get() returns null, this throws
    // NullPointerException.
    advisor.globalConfig = MoboConfigInstance.get().getGlobal();
    ResponseHandler eventBus = eventBusProvider.get();
    // dcpManagerProvider and stateProvider are read again for each updater. Unless those bindings
    // are scoped, the two updaters hold different manager and state objects. Each get() also
    // registers two more updaters.
    eventBus.onSuccess(new GlobalConfigUpdater(module, advisor, dcpManagerProvider.get(), stateProvider.get(), prefsProvider.get()));
    eventBus.onSuccess(new SettingsUpdater(module, advisor, dcpManagerProvider.get(), stateProvider.get(), prefsProvider.get()));
    // The cast needs DataOptimizer to implement NetworkPolicy. The returned policy is the same
    // advisor both updaters were given.
    return Preconditions.checkNotNullFromProvides((NetworkPolicy) advisor);
  }
}

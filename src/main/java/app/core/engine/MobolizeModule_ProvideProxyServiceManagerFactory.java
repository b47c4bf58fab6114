package app.core.engine;

import app.cache.manager.CacheEngineProxy;
import app.engine.service.control.ProxyServiceManager;
import app.di.AppModule;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides the proxy service manager.
 */
@DaggerGenerated
public final class MobolizeModule_ProvideProxyServiceManagerFactory implements Factory {
  public final AppModule module;

  public final Provider<CacheEngineProxy> implProvider;

  public MobolizeModule_ProvideProxyServiceManagerFactory(AppModule module, Provider<CacheEngineProxy> implProvider) {
    this.module = module;
    this.implProvider = implProvider;
  }

  /**
   * Exposes the CacheEngineProxy only as ProxyServiceManager; the run-time cast throws
   * ClassCastException if the instance is not one.
   */
  @Override
  public Object get() {
    return Preconditions.checkNotNullFromProvides((ProxyServiceManager) implProvider.get());
  }
}

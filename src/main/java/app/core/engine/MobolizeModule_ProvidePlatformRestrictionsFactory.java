package app.core.engine;

import app.cache.manager.ProxyStateListener;
import app.core.engine.service.PlatformRestrictionsImpl;
import app.di.AppModule;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides the platform restrictions.
 */
@DaggerGenerated
public final class MobolizeModule_ProvidePlatformRestrictionsFactory implements Factory {
  public final AppModule module;

  public final Provider<PlatformRestrictionsImpl> implProvider;

  public MobolizeModule_ProvidePlatformRestrictionsFactory(AppModule module, Provider<PlatformRestrictionsImpl> implProvider) {
    this.module = module;
    this.implProvider = implProvider;
  }

  /**
   * Exposes the implementation only as ProxyStateListener; the cast is checked at run time and
   * throws ClassCastException if the instance is not one.
   */
  @Override
  public Object get() {
    return Preconditions.checkNotNullFromProvides((ProxyStateListener) implProvider.get());
  }
}

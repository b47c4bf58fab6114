package app.core.engine;

import app.cache.forwarding.ProxyResolver;
import app.di.AppModule;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides the holder of the compression proxy's test results.
 */
@DaggerGenerated
public final class MobolizeModule_ProvideDcpTestResultsFactory implements Factory {
  public final AppModule module;

  public MobolizeModule_ProvideDcpTestResultsFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public Object get() {
    // A new results holder per call. The probe and readers of its results share one holder only if
    // this binding is scoped.
    return Preconditions.checkNotNullFromProvides(new ProxyResolver());
  }
}

package app.core.engine;

import app.di.AppModule;
import com.velledex.common.config.DataCompressionProxyManager;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides the data compression proxy manager.
 */
@DaggerGenerated
public final class MobolizeModule_ProvideDataCompressionProxyManagerFactory implements Factory {
  public final AppModule module;

  public MobolizeModule_ProvideDataCompressionProxyManagerFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public Object get() {
    // A new manager per call. The state, the probe and the config updaters see one manager only if
    // this binding is scoped.
    return Preconditions.checkNotNullFromProvides(new DataCompressionProxyManager());
  }
}

package app.core.engine;

import app.cache.CompressionProxyState;
import app.di.AppModule;
import com.velledex.common.config.DataCompressionProxyManager;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides the compression proxy state over the data compression proxy manager.
 */
@DaggerGenerated
public final class MobolizeModule_ProvideCacheEngineContextFactory implements Factory {
  public final AppModule module;

  public final Provider<DataCompressionProxyManager> dcpManagerProvider;

  public MobolizeModule_ProvideCacheEngineContextFactory(AppModule module, Provider<DataCompressionProxyManager> dcpManagerProvider) {
    this.module = module;
    this.dcpManagerProvider = dcpManagerProvider;
  }

  @Override
  public Object get() {
    // Each get() wraps the manager in a new state object. The state sees the same manager as the
    // other users only if the manager binding is scoped.
    return Preconditions.checkNotNullFromProvides(new CompressionProxyState(dcpManagerProvider.get()));
  }
}

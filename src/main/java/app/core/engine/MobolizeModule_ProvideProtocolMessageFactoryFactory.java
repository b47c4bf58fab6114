package app.core.engine;

import app.di.AppModule;
import app.net.callbacks.DefaultHttpConnection;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides the connector that the API clients send their messages through.
 */
@DaggerGenerated
public final class MobolizeModule_ProvideProtocolMessageFactoryFactory implements Factory {
  public final AppModule module;

  public MobolizeModule_ProvideProtocolMessageFactoryFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public Object get() {
    return Preconditions.checkNotNullFromProvides(new DefaultHttpConnection());
  }
}

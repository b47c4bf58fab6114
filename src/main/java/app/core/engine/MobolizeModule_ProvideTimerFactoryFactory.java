package app.core.engine;

import app.core.common.time.FreeSpaceStampProvider;
import app.di.AppModule;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides the stamper of the cache directory's free space.
 */
@DaggerGenerated
public final class MobolizeModule_ProvideTimerFactoryFactory implements Factory {
  public final AppModule module;

  public MobolizeModule_ProvideTimerFactoryFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public Object get() {
    // This binding needs no providers, so each get() makes a new FreeSpaceStampProvider with no
    // arguments.
    return Preconditions.checkNotNullFromProvides(new FreeSpaceStampProvider());
  }
}

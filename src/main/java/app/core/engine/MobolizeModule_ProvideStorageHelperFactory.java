package app.core.engine;

import app.di.AppModule;
import app.prefs.SystemTimeSource;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides the clock.
 */
@DaggerGenerated
public final class MobolizeModule_ProvideStorageHelperFactory implements Factory {
  public final AppModule module;

  public MobolizeModule_ProvideStorageHelperFactory(AppModule module) {
    this.module = module;
  }

  /**
   * Returns a new SystemTimeSource on each call; it takes no inputs.
   */
  @Override
  public Object get() {
    return Preconditions.checkNotNullFromProvides(new SystemTimeSource());
  }
}

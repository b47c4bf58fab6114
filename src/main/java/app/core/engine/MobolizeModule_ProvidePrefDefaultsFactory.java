package app.core.engine;

import app.di.AppModule;
import app.prefs.PrefDefaults;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides the preferences' default values.
 */
@DaggerGenerated
public final class MobolizeModule_ProvidePrefDefaultsFactory implements Factory {
  public final AppModule module;

  public MobolizeModule_ProvidePrefDefaultsFactory(AppModule module) {
    this.module = module;
  }

  /**
   * Has no inputs; every call returns a new PrefDefaults, so consumers served by different calls
   * hold different default objects.
   */
  @Override
  public Object get() {
    return Preconditions.checkNotNullFromProvides(new PrefDefaults());
  }
}

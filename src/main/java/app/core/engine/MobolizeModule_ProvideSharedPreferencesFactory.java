package app.core.engine;

import app.di.MelvinorModule;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides the app's shared preferences that the module holds.
 */
@DaggerGenerated
public final class MobolizeModule_ProvideSharedPreferencesFactory implements Factory {
  public final MelvinorModule module;

  public MobolizeModule_ProvideSharedPreferencesFactory(MelvinorModule module) {
    this.module = module;
  }

  /**
   * Unlike the others here, this value comes from the module itself. A null from getPreferences()
   * throws NullPointerException instead of being injected.
   */
  @Override
  public Object get() {
    return Preconditions.checkNotNullFromProvides(module.getPreferences());
  }
}

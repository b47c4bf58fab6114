package app.core.engine;

import app.di.AppModule;
import app.prefs.OptimizationLevelValidator;
import app.prefs.PrefDefaults;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides the validator of preference values.
 */
@DaggerGenerated
public final class MobolizeModule_ProvidePreferenceValidatorFactory implements Factory {
  public final AppModule module;

  public final Provider<PrefDefaults> defaultsProvider;

  public MobolizeModule_ProvidePreferenceValidatorFactory(AppModule module, Provider<PrefDefaults> defaultsProvider) {
    this.module = module;
    this.defaultsProvider = defaultsProvider;
  }

  /**
   * The validator is built over the defaults resolved on this call; a new
   * OptimizationLevelValidator is returned each time.
   */
  @Override
  public Object get() {
    return Preconditions.checkNotNullFromProvides(new OptimizationLevelValidator(defaultsProvider.get()));
  }
}

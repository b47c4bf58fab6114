package app.core.engine;

import app.di.AppModule;
import app.prefs.PrefDefaults;
import app.prefs.PrefStore;
import app.prefs.PreferenceValidator;
import app.prefs.SharedPreferencesStore;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides the app's preferences over the store, its defaults and its validator.
 */
@DaggerGenerated
public final class MobolizeModule_ProvideMoboSharedPrefsFactory implements Factory {
  public final AppModule module;

  public final Provider<PrefStore> prefStoreProvider;

  public final Provider<PrefDefaults> defaultsProvider;

  public final Provider<PreferenceValidator> validatorProvider;

  public MobolizeModule_ProvideMoboSharedPrefsFactory(AppModule module, Provider<PrefStore> prefStoreProvider, Provider<PrefDefaults> defaultsProvider, Provider<PreferenceValidator> validatorProvider) {
    this.module = module;
    this.prefStoreProvider = prefStoreProvider;
    this.defaultsProvider = defaultsProvider;
    this.validatorProvider = validatorProvider;
  }

  /**
   * Resolves store, defaults and validator left to right, then builds a new
   * SharedPreferencesStore. Each call therefore returns a separate store object.
   */
  @Override
  public Object get() {
    return Preconditions.checkNotNullFromProvides(new SharedPreferencesStore(prefStoreProvider.get(), defaultsProvider.get(),
        validatorProvider.get()));
  }
}

package app.core.engine;

import android.content.SharedPreferences;

import app.di.AppModule;
import app.di.PreferencesWrapper;
import app.prefs.ConfigurablePreferences;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides the managed SharedPreferences: a SharedPreferences view over the preferences manager.
 */
@DaggerGenerated
public final class MobolizeModule_ProvideManagedSharedPreferencesFactory implements Factory<SharedPreferences> {
  public final AppModule module;

  public final Provider<ConfigurablePreferences> preferencesManagerProvider;

  public MobolizeModule_ProvideManagedSharedPreferencesFactory(AppModule module,
      Provider<ConfigurablePreferences> preferencesManagerProvider) {
    this.module = module;
    this.preferencesManagerProvider = preferencesManagerProvider;
  }

  /**
   * Builds a new PreferencesWrapper on each call around the manager the provider returns at that
   * time. Callers receive this wrapper as their SharedPreferences.
   */
  @Override
  public SharedPreferences get() {
    return Preconditions.checkNotNullFromProvides(new PreferencesWrapper(preferencesManagerProvider.get()));
  }
}

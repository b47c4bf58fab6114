package app.core.engine;

import app.di.AppModule;
import app.prefs.ConfigurablePreferences;
import app.prefs.PrefStore;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides the preferences manager as the store that the app's preferences read and write.
 */
@DaggerGenerated
public final class MobolizeModule_ProvideSharedPrefStoreFactory implements Factory {
  public final AppModule module;

  public final Provider<ConfigurablePreferences> managerProvider;

  public MobolizeModule_ProvideSharedPrefStoreFactory(AppModule module, Provider<ConfigurablePreferences> managerProvider) {
    this.module = module;
    this.managerProvider = managerProvider;
  }

  /**
   * The manager object itself is handed out as the PrefStore, with no wrapper in between. The
   * run-time cast throws ClassCastException if the manager is not a PrefStore.
   */
  @Override
  public Object get() {
    return Preconditions.checkNotNullFromProvides((PrefStore) managerProvider.get());
  }
}

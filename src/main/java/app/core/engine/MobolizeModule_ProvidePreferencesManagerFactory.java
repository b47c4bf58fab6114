package app.core.engine;

import app.cache.usage.ResponseHandler;
import app.di.AppModule;
import app.prefs.ConfigurablePreferences;
import app.prefs.PrefDefaults;
import app.prefs.PrefStore;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides the preferences manager: the store with its defaults, posting changes on the event bus.
 */
@DaggerGenerated
public final class MobolizeModule_ProvidePreferencesManagerFactory implements Factory {
  public final AppModule module;

  public final Provider<PrefStore> prefStoreProvider;

  public final Provider<PrefDefaults> defaultsProvider;

  public final Provider<ResponseHandler> eventBusProvider;

  public MobolizeModule_ProvidePreferencesManagerFactory(AppModule module, Provider<PrefStore> prefStoreProvider, Provider<PrefDefaults> defaultsProvider, Provider<ResponseHandler> eventBusProvider) {
    this.module = module;
    this.prefStoreProvider = prefStoreProvider;
    this.defaultsProvider = defaultsProvider;
    this.eventBusProvider = eventBusProvider;
  }

  /**
   * Resolves store, defaults and event bus left to right and builds a new ConfigurablePreferences.
   * Changes are posted on the bus instance resolved here, not on one fetched later.
   */
  @Override
  public Object get() {
    return Preconditions.checkNotNullFromProvides(new ConfigurablePreferences(prefStoreProvider.get(), defaultsProvider.get(),
        eventBusProvider.get()));
  }
}

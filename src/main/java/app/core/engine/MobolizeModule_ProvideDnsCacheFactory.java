package app.core.engine;

import app.console.MmcIntervalConfig;
import app.di.AppModule;
import app.prefs.PreferencesApi;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides the management console's post intervals.
 */
@DaggerGenerated
public final class MobolizeModule_ProvideDnsCacheFactory implements Factory {
  public final AppModule module;

  public final Provider<PreferencesApi> prefsProvider;

  public MobolizeModule_ProvideDnsCacheFactory(AppModule module, Provider<PreferencesApi> prefsProvider) {
    this.module = module;
    this.prefsProvider = prefsProvider;
  }

  /**
   * Both values are 5 * 60 * 1000 = 300000 ms. The long suffix keeps the product in long
   * arithmetic.
   */
  @Override
  public Object get() {
    // The intervals start at the class's own five minutes; the console's configuration sets them later.
    return Preconditions.checkNotNullFromProvides(new MmcIntervalConfig(5 * 60 * 1000L, prefsProvider.get(), 5 * 60 * 1000L));
  }
}

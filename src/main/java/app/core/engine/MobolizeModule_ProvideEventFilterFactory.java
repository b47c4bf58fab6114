package app.core.engine;

import app.di.AppModule;
import app.prefs.PreferencesApi;
import f.g.m.v4.blocked.PendingNotificationStore;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides the event filter.
 */
@DaggerGenerated
public final class MobolizeModule_ProvideEventFilterFactory implements Factory {
  public final AppModule module;

  public final Provider<PreferencesApi> prefsProvider;

  public MobolizeModule_ProvideEventFilterFactory(AppModule module, Provider<PreferencesApi> prefsProvider) {
    this.module = module;
    this.prefsProvider = prefsProvider;
  }

  /**
   * Each call resolves the preferences provider and wraps the result in a new
   * PendingNotificationStore, so separate calls get separate stores.
   */
  @Override
  public Object get() {
    return Preconditions.checkNotNullFromProvides(new PendingNotificationStore(prefsProvider.get()));
  }
}

package app.core.engine;

import app.cache.manager.ListenerRegistry;
import app.di.AppModule;
import app.prefs.PreferencesApi;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides the event notification manager.
 */
@DaggerGenerated
public final class MobolizeModule_ProvideEventNotificationManagerFactory implements Factory {
  public final AppModule module;

  public final Provider<PreferencesApi> prefsProvider;

  public MobolizeModule_ProvideEventNotificationManagerFactory(AppModule module, Provider<PreferencesApi> prefsProvider) {
    this.module = module;
    this.prefsProvider = prefsProvider;
  }

  /**
   * Builds a new ListenerRegistry on each call from the preferences resolved at that moment; no
   * instance is cached in this factory.
   */
  @Override
  public Object get() {
    return Preconditions.checkNotNullFromProvides(new ListenerRegistry(prefsProvider.get()));
  }
}

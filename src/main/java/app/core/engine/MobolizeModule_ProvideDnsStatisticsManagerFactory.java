package app.core.engine;

import app.console.DnsStatsRecorder;
import app.di.AppModule;
import app.prefs.PreferencesApi;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides the DNS statistics manager.
 */
@DaggerGenerated
public final class MobolizeModule_ProvideDnsStatisticsManagerFactory implements Factory {
  public final AppModule module;

  public final Provider<PreferencesApi> prefsProvider;

  public MobolizeModule_ProvideDnsStatisticsManagerFactory(AppModule module, Provider<PreferencesApi> prefsProvider) {
    this.module = module;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public Object get() {
    // A new recorder per call over the preferences binding. Its own fields are shared between
    // injection sites only if this binding is scoped.
    return Preconditions.checkNotNullFromProvides(new DnsStatsRecorder(prefsProvider.get()));
  }
}

package app.core.engine;

import app.cache.manager.ReporterFactory;
import app.cas.protocol.CasApi;
import app.di.AppModule;
import app.prefs.PreferencesApi;
import app.sps.auth.SpsAuthApi;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides the subscription repository.
 */
@DaggerGenerated
public final class MobolizeModule_ProvideSubscriptionRepositoryFactory implements Factory {
  public final AppModule module;

  public final Provider<SpsAuthApi> clientStateProvider;

  public final Provider<CasApi> apiClientProvider;

  public final Provider<PreferencesApi> prefsProvider;

  public MobolizeModule_ProvideSubscriptionRepositoryFactory(AppModule module, Provider<SpsAuthApi> clientStateProvider, Provider<CasApi> apiClientProvider, Provider<PreferencesApi> prefsProvider) {
    this.module = module;
    this.clientStateProvider = clientStateProvider;
    this.apiClientProvider = apiClientProvider;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public Object get() {
    // Each get() builds a new ReporterFactory from the auth API, the CAS API and the preferences,
    // in that constructor order. A null result would throw NullPointerException here.
    return Preconditions.checkNotNullFromProvides(new ReporterFactory(clientStateProvider.get(), apiClientProvider.get(),
        prefsProvider.get()));
  }
}

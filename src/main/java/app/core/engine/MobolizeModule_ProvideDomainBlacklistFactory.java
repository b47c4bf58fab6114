package app.core.engine;

import app.blacklist.BlacklistStoreImpl;
import app.di.AppModule;
import app.prefs.PreferencesApi;
import f.g.q.j.database.SessionProvider;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides the domain blacklist over its database.
 */
@DaggerGenerated
public final class MobolizeModule_ProvideDomainBlacklistFactory implements Factory {
  public final AppModule module;

  public final Provider<SessionProvider> dataSourceProvider;

  public final Provider<PreferencesApi> prefsProvider;

  public MobolizeModule_ProvideDomainBlacklistFactory(AppModule module, Provider<SessionProvider> dataSourceProvider, Provider<PreferencesApi> prefsProvider) {
    this.module = module;
    this.dataSourceProvider = dataSourceProvider;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public Object get() {
    // getSession() is called once, when the store is built; this factory does not ask the data
    // source for another session for that store.
    return Preconditions.checkNotNullFromProvides(new BlacklistStoreImpl(dataSourceProvider.get().getSession(),
        prefsProvider.get()));
  }
}

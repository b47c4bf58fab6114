package app.core.engine;

import android.content.Context;
import app.agent.db.mapping.DomainBlacklistDatabase;
import app.data.store.sql.DomainBlacklistDaoProvider;
import app.di.AppModule;
import f.g.q.client.ClientInfo;
import f.g.q.j.database.DatabaseOpenHelper;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Builds the domain blacklist database and its DAO provider.
 */
@DaggerGenerated
public final class MobolizeModule_ProvideDomainBlacklistDataSourceFactoryFactory implements Factory {
  public final AppModule module;

  public final Provider<Context> contextProvider;

  public final Provider<ClientInfo> clientContextProvider;

  public MobolizeModule_ProvideDomainBlacklistDataSourceFactoryFactory(AppModule module, Provider<Context> contextProvider, Provider<ClientInfo> clientContextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.clientContextProvider = clientContextProvider;
  }

  @Override
  public Object get() {
    // Each get() builds its own open helper. DAO providers from two calls therefore reach the
    // blacklist database through separate helpers unless this binding is scoped.
    DatabaseOpenHelper database = new DatabaseOpenHelper(contextProvider.get(), new DomainBlacklistDatabase(),
        clientContextProvider.get());
    return Preconditions.checkNotNullFromProvides(new DomainBlacklistDaoProvider(database));
  }
}

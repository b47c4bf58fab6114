package app.core.engine;

import android.content.Context;
import app.agent.db.mapping.AccountSortedFileDao;
import app.agent.db.mapping.CacheUsageSchema;
import app.di.AppModule;
import f.g.q.client.ClientInfo;
import f.g.q.j.database.DatabaseFactory;
import f.g.q.j.database.DatabaseOpenHelper;
import f.g.q.j.database.SqlDatabase;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Builds the cache usage database; each openDatabase() opens its store of cached files, which takes
 * a connection to it on each flush.
 */
@DaggerGenerated
public final class MobolizeModule_ProvideCacheUsageDataSourceFactoryFactory implements Factory {
  public final AppModule module;

  public final Provider<Context> contextProvider;

  public final Provider<ClientInfo> clientContextProvider;

  public MobolizeModule_ProvideCacheUsageDataSourceFactoryFactory(AppModule module, Provider<Context> contextProvider, Provider<ClientInfo> clientContextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.clientContextProvider = clientContextProvider;
  }

  @Override
  public Object get() {
    // One open helper per get(). Both lambdas capture it, so every DAO and SqlDatabase from this
    // factory goes through the same helper.
    DatabaseOpenHelper database = new DatabaseOpenHelper(contextProvider.get(), new CacheUsageSchema(),
        clientContextProvider.get());
    // Nothing opens here. getWritableDatabase() runs only when the inner supplier is called, so
    // disk access waits until a DAO asks for a connection.
    DatabaseFactory factory = () -> new AccountSortedFileDao(
        () -> new SqlDatabase(database.getWritableDatabase(), database.clientInfo, database));
    return Preconditions.checkNotNullFromProvides(factory);
  }
}

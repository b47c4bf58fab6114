/*
 * Dagger factory that builds a new CacheExecutor on each get call. It combines the reader factory
 * with a database opened through the database factory, so every call opens the database again.
 */
package app.di;

import app.cache.usage.CacheExecutor;
import app.cache.reader.ReaderFactory;
import f.g.q.j.database.DatabaseFactory;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@DaggerGenerated
public final class CompositeHandlerFactory implements Factory {

    public final AppModule module;
    public final Provider<ReaderFactory> cacheProvider;
    public final Provider<DatabaseFactory> sessionProvider;

    public CompositeHandlerFactory(AppModule module,
                                   Provider<ReaderFactory> cacheProvider,
                                   Provider<DatabaseFactory> sessionProvider) {

        this.module = module;
        this.cacheProvider = cacheProvider;
        this.sessionProvider = sessionProvider;
    }

    @Override
    public Object get() {
        // Java evaluates arguments left to right, so the reader factory is fetched before
        // openDatabase runs. The null check passes the fresh object straight through.
        return Preconditions.checkNotNullFromProvides(new CacheExecutor(cacheProvider.get(), sessionProvider.get().openDatabase()));
    }

}

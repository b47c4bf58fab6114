/*
 * Dagger factory that exposes the provided DefaultDirectoryReaderFactory as the ReaderFactory
 * binding; each get() logs whatever the provider gives at debug level and returns it.
 */
package app.di;

import app.cache.reader.ReaderFactory;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@DaggerGenerated
public final class DirectoryReaderFactory implements Factory<ReaderFactory> {
    public final AppModule module;

    public final Provider<DefaultDirectoryReaderFactory> readerProvider;

    public DirectoryReaderFactory(AppModule module,
            Provider<DefaultDirectoryReaderFactory> readerProvider) {
        this.module = module;
        this.readerProvider = readerProvider;
    }

    @Override
    public ReaderFactory get() {
        DefaultDirectoryReaderFactory reader = readerProvider.get();
        AppModule.LOGGER.debug("provideDirectoryReaderFactory: {}", reader.toString());
        // No new object is made here, so whether callers share one reader factory depends on how
        // the provider is scoped.
        return Preconditions.checkNotNullFromProvides(reader);
    }
}

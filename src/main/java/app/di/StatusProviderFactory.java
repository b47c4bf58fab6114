/*
 * Dagger factory that exposes the provided PathManager as the ConnectionController binding,
 * returning the provider's object unchanged.
 */
package app.di;

import app.cache.manager.PathManager;
import app.cache.forwarding.ConnectionController;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@DaggerGenerated
public final class StatusProviderFactory implements Factory<ConnectionController> {
    public final AppModule module;

    public final Provider<PathManager> statusProvider;

    public StatusProviderFactory(AppModule module, Provider<PathManager> statusProvider) {
        this.module = module;
        this.statusProvider = statusProvider;
    }

    @Override
    public ConnectionController get() {
        // Nothing is created or logged here, so the PathManager's scope alone decides whether
        // callers share one instance; checkNotNullFromProvides rejects a null result.
        PathManager status = statusProvider.get();
        return Preconditions.checkNotNullFromProvides(status);
    }
}

/*
 * Dagger factory that exposes the provided AlertManager as the ProxyControlBase binding, returning
 * the provider's object unchanged and without logging.
 */
package app.di;

import app.alerts.AlertManager;
import app.cache.manager.ProxyControlBase;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@DaggerGenerated
public final class NetworkStatusFactory implements Factory<ProxyControlBase> {
    public final AppModule module;

    public final Provider<AlertManager> connectionProvider;

    public NetworkStatusFactory(AppModule module, Provider<AlertManager> connectionProvider) {
        this.module = module;
        this.connectionProvider = connectionProvider;
    }

    @Override
    public ProxyControlBase get() {
        AlertManager connection = connectionProvider.get();
        // A null from the provider is rejected here by checkNotNullFromProvides with a
        // NullPointerException.
        return Preconditions.checkNotNullFromProvides(connection);
    }
}

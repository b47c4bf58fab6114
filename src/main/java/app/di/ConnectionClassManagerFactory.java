/*
 * Supplies a ConnectionClassManager built around the CacheService2 from its provider and hands it
 * out typed as ConnectionStats. Each get() call fetches the monitor, builds a fresh manager, logs
 * it at debug level and applies Dagger's non-null check to it.
 */
package app.di;

import app.network.bandwidth.ConnectionClassManager;
import app.cache.usage.CacheService2;
import app.cache.usage.ConnectionStats;
import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.Objects;

import javax.inject.Provider;

@DaggerGenerated
public final class ConnectionClassManagerFactory implements Factory {
    public final AppModule module;

    public final Provider<CacheService2> connectionMonitorProvider;

    public ConnectionClassManagerFactory(AppModule module,
                                                    Provider<CacheService2> connectionMonitorProvider) {
        this.module = module;
        this.connectionMonitorProvider = connectionMonitorProvider;
    }

    @Override
    public Object get() {  
    	AppModule module = this.module;
    	// The provider is queried before the module null check, so its work still happens when the
    	// module is null.
    	CacheService2 connectionMonitor = connectionMonitorProvider.get();
    	Objects.requireNonNull(module);
    	// provider body inlined from the module
    	ConnectionClassManager connectionService = new ConnectionClassManager(connectionMonitor);
    	AppModule.logger.debug("provideConnectionClassManagerAPI: {}", connectionService.toString());
        return (ConnectionStats) Preconditions.checkNotNullFromProvides(connectionService);
    }
}

/*
 * Dagger factory that exposes the provided DefaultNetworkPolicy as the ReportMarker binding,
 * logging it at debug level and returning the same object unchanged.
 */
package app.di;

import app.cache.manager.DefaultNetworkPolicy;
import app.cache.manager.ReportMarker;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@DaggerGenerated
public final class DevicePlatformFactory implements Factory<ReportMarker> {
    public final AppModule module;

    public final Provider<DefaultNetworkPolicy> platformProvider;

    public DevicePlatformFactory(AppModule module,
            Provider<DefaultNetworkPolicy> platformProvider) {
        this.module = module;
        this.platformProvider = platformProvider;
    }

    @Override
    public ReportMarker get() {
        DefaultNetworkPolicy platform = platformProvider.get();
        // toString() runs before the null check, so a null from the provider fails here with a
        // NullPointerException.
        AppModule.LOGGER.debug("provideDevicePlatform: {}", platform.toString());
        return Preconditions.checkNotNullFromProvides(platform);
    }
}

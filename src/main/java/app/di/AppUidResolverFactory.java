/*
 * Dagger factory that binds AppIdResolver to a PackageUidResolver built around the PackageManager
 * of the provided Context; every get() creates a new resolver and logs it at debug level.
 */
package app.di;

import android.content.Context;
import android.content.pm.PackageManager;

import app.bandwidth.AppIdResolver;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@DaggerGenerated
public final class AppUidResolverFactory implements Factory<AppIdResolver> {
    public final AppModule module;

    public final Provider<Context> contextProvider;

    public AppUidResolverFactory(AppModule module, Provider<Context> contextProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
    }

    @Override
    public AppIdResolver get() {
        Context context = contextProvider.get();
        // The PackageManager comes from whatever Context the provider returns at call time, so the
        // resolver holds that manager, not the Context.
        PackageManager packageManager = context.getPackageManager();
        PackageUidResolver resolver = new PackageUidResolver(packageManager);
        AppModule.LOGGER.debug("provideApplicationNameToUidResolver: {}", resolver.toString());
        return Preconditions.checkNotNullFromProvides(resolver);
    }
}

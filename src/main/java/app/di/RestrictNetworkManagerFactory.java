/*
 * Dagger factory that builds NetworkRestrictions from the current global config instance, an
 * AppIdResolver, the application's package name and the preference API. Before returning the
 * manager, it registers a config listener and a state listener on the ResponseHandler. Both
 * listeners hold the new manager, so it receives that handler's events from the moment it is
 * handed out.
 */
package app.di;

import android.content.Context;

import com.velledex.common.config.MoboConfigInstance;

import app.bandwidth.AppIdResolver;
import app.prefs.PreferencesApi;
import app.cache.usage.ResponseHandler;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@DaggerGenerated
public final class RestrictNetworkManagerFactory implements Factory<app.bandwidth.NetworkRestrictions> {
	public final AppModule module;

	public final Provider<Context> contextProvider;

	public final Provider<PreferencesApi> settingsProvider;

	public final Provider<AppIdResolver> configProvider;

	public final Provider<ResponseHandler> trackerProvider;

	public RestrictNetworkManagerFactory(AppModule module, Provider<Context> contextProvider,
			Provider<PreferencesApi> settingsProvider, Provider<AppIdResolver> configProvider,
			Provider<ResponseHandler> trackerProvider) {
		this.module = module;
		this.contextProvider = contextProvider;
		this.settingsProvider = settingsProvider;
		this.configProvider = configProvider;
		this.trackerProvider = trackerProvider;
	}

	@Override
	public app.bandwidth.NetworkRestrictions get() {
		Context context = contextProvider.get();
		PreferencesApi settings = settingsProvider.get();
		AppIdResolver config = configProvider.get();
		ResponseHandler tracker = trackerProvider.get();
		app.bandwidth.NetworkRestrictions manager = new app.bandwidth.NetworkRestrictions(MoboConfigInstance.get(), config,
				context.getApplicationContext().getPackageName(), settings);
		AppModule.LOG.debug("provideRestrictNetworkManager: {}", manager);
		// Both listeners are given the same manager instance that is returned below, along with
		// the module.
		tracker.register(new RestrictNetworkConfigListener(module, manager));
		tracker.register(new RestrictNetworkStateListener(module, manager));
		return Preconditions.checkNotNullFromProvides(manager);
	}
}

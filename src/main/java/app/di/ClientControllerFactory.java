/*
 * Dagger factory for the NetworkController binding. Each get call takes a NetworkEventHandler from
 * its provider, logs it, and returns that same object, so the handler type must be usable as a
 * NetworkController.
 */
package app.di;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@DaggerGenerated
public final class ClientControllerFactory implements Factory<app.cache.manager.NetworkController> {
	public final AppModule module;

	public final Provider<NetworkEventHandler> controllerProvider;

	public ClientControllerFactory(AppModule module, Provider<NetworkEventHandler> controllerProvider) {
		this.module = module;
		this.controllerProvider = controllerProvider;
	}

	@Override
	public app.cache.manager.NetworkController get() {
		NetworkEventHandler controller = controllerProvider.get();
		AppModule.LOG.debug("provideClientController: {}", controller.toString());
		// checkNotNullFromProvides throws NullPointerException when the provided value is null.
		return Preconditions.checkNotNullFromProvides(controller);
	}
}

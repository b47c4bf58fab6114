package app.core.engine;

import app.cache.manager.ProxyDiscoveryTarget;
import app.cache.usage.ResponseHandler;
import app.di.AppModule;
import app.di.ProxyServiceController;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides the listener of preference changes, registered on the event bus.
 */
@DaggerGenerated
public final class MobolizeModule_ProvideMoboSharedPrefsListenerFactory implements Factory {
  public final AppModule module;

  public final Provider<ResponseHandler> eventBusProvider;

  public final Provider<ProxyServiceController> implProvider;

  public MobolizeModule_ProvideMoboSharedPrefsListenerFactory(AppModule module, Provider<ResponseHandler> eventBusProvider, Provider<ProxyServiceController> implProvider) {
    this.module = module;
    this.eventBusProvider = eventBusProvider;
    this.implProvider = implProvider;
  }

  @Override
  public Object get() {
    // Registration runs on every get(), before the result is returned. If the controller provider
    // hands back one shared instance, repeated calls pass it to register again.
    ProxyServiceController listener = implProvider.get();
    // The listener receives the preference changes that the event bus carries.
    eventBusProvider.get().register(listener);
    // The cast is checked at run time. A controller that is not a ProxyDiscoveryTarget throws
    // ClassCastException after it has already been registered on the bus.
    return Preconditions.checkNotNullFromProvides((ProxyDiscoveryTarget) listener);
  }
}

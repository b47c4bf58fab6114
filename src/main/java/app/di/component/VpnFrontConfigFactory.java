/*
 * Dagger factory that builds VpnFrontConfig from four providers: context, preferences, proxy state
 * listener and service provider.
 */
package app.di.component;

import android.content.Context;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import app.cache.manager.ProxyStateListener;
import app.cache.manager.ServiceProvider;
import app.prefs.PreferencesApi;

import javax.inject.Provider;

@DaggerGenerated
public final class VpnFrontConfigFactory implements Factory {
  public final Provider<Context> contextProvider;

  public final Provider<PreferencesApi> flagsProvider;

  public final Provider<ProxyStateListener> serviceProvider;

  public final Provider<ServiceProvider> registryProvider;

  public VpnFrontConfigFactory(Provider<Context> contextProvider,
      Provider<PreferencesApi> flagsProvider, Provider<ProxyStateListener> serviceProvider,
      Provider<ServiceProvider> registryProvider) {
    this.contextProvider = contextProvider;
    this.flagsProvider = flagsProvider;
    this.serviceProvider = serviceProvider;
    this.registryProvider = registryProvider;
  }

  @Override
  public Object get() {
    // Builds a new config on every call with no caching; the providers are read in constructor
    // order, and each one may itself create a fresh object.
    return new VpnFrontConfig(contextProvider.get(), flagsProvider.get(), serviceProvider.get(), registryProvider.get());
  }
}

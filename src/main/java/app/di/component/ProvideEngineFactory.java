/*
 * Dagger factory that builds a Dns64Handler on each get() call. It combines injected
 * ConnectionController, PreferencesApi and ConnectionDetailsManager instances with a
 * VpnDnsResolver that it creates itself from the module and Context. As a result, every handler
 * gets its own resolver.
 */
package app.di.component;

import android.content.Context;

import app.cache.ConnectionDetailsManager;
import app.dns2.Dns64Handler;
import app.cache.forwarding.ConnectionController;
import app.prefs.PreferencesApi;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@DaggerGenerated
public final class ProvideEngineFactory implements Factory {
  public final VpnModule module;

  public final Provider<Context> contextProvider;

  public final Provider<ConnectionController> configProvider;

  public final Provider<PreferencesApi> settingsProvider;

  public final Provider<ConnectionDetailsManager> prefsProvider;

  public ProvideEngineFactory(VpnModule module, Provider<Context> contextProvider,
      Provider<ConnectionController> configProvider, Provider<PreferencesApi> settingsProvider,
      Provider<ConnectionDetailsManager> prefsProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.configProvider = configProvider;
    this.settingsProvider = settingsProvider;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public Object get() {
    Context context = contextProvider.get();
    ConnectionController config = configProvider.get();
    PreferencesApi settings = settingsProvider.get();
    ConnectionDetailsManager prefs = prefsProvider.get();
    // The resolver is the only dependency not drawn from a provider and is where the stored module
    // is passed on; it goes second, between the controller and the settings.
    return Preconditions.checkNotNullFromProvides(new Dns64Handler(config, new VpnDnsResolver(module, context), settings, prefs));
  }
}

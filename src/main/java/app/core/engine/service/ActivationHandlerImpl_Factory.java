package app.core.engine.service;

import app.di.manager.DefaultActivationHandler;
import app.json.JsonParser;
import app.prefs.PreferencesApi;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Creates the activation handler on every get().
 */
@DaggerGenerated
public final class ActivationHandlerImpl_Factory implements Factory {
  public final Provider<VpnController> vpnControllerProvider;

  public final Provider<JsonParser> jsonParserProvider;

  public final Provider<PreferencesApi> prefsProvider;

  public ActivationHandlerImpl_Factory(Provider<VpnController> vpnControllerProvider, Provider<JsonParser> jsonParserProvider, Provider<PreferencesApi> prefsProvider) {
    this.vpnControllerProvider = vpnControllerProvider;
    this.jsonParserProvider = jsonParserProvider;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public Object get() {
    // Each get() returns a new DefaultActivationHandler built with its no-argument constructor.
    return new DefaultActivationHandler();
  }
}

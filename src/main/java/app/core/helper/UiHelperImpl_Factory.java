package app.core.helper;

import android.content.Context;

import app.alerts.AlertManager;
import app.prefs.PreferencesApi;
import f.g.q.client.ClientInfo;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Creates the UI helper (AlertManager) on every get().
 */
@DaggerGenerated
public final class UiHelperImpl_Factory implements Factory<AlertManager> {
  public final Provider<Context> contextProvider;

  public final Provider<PreferencesApi> preferencesProvider;

  public final Provider<ClientInfo> clientInfoProvider;

  public UiHelperImpl_Factory(Provider<Context> contextProvider, Provider<PreferencesApi> preferencesProvider, Provider<ClientInfo> clientInfoProvider) {
    this.contextProvider = contextProvider;
    this.preferencesProvider = preferencesProvider;
    this.clientInfoProvider = clientInfoProvider;
  }

  @Override
  public AlertManager get() {
    // Each get() makes a new AlertManager from the context, preferences and client info, fetched
    // from their providers at that moment.
    return new AlertManager(contextProvider.get(), preferencesProvider.get(), clientInfoProvider.get());
  }
}

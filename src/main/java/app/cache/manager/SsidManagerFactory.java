package app.cache.manager;

import app.json.JsonParser;
import app.prefs.PreferencesApi;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Creates a new SessionProvider on every get call, pulling each dependency from its provider at
 * that time.
 */
@DaggerGenerated
public final class SsidManagerFactory implements Factory<SessionProvider> {
  public final Provider<ReportMarker> providerManager;

  public final Provider<JsonParser> providerTeam;

  public final Provider<PreferencesApi> providerSettings;

  public SsidManagerFactory(Provider<ReportMarker> providerManager,
      Provider<JsonParser> providerTeam, Provider<PreferencesApi> providerSettings) {
    this.providerManager = providerManager;
    this.providerTeam = providerTeam;
    this.providerSettings = providerSettings;
  }

  @Override
  public SessionProvider get() {
    return new SessionProvider(providerManager.get(), providerTeam.get(), providerSettings.get());
  }
}

package app.core.engine.service;

import android.content.Context;

import app.cache.ConnectionDetailsManager;
import app.cache.manager.ProblemReportSender;
import app.cache.manager.ProxyDiscoveryTarget;
import app.cache.usage.ProblemReportBackend;
import app.cache.usage.SettingsReader;
import app.console.Serializer;
import app.json.JsonParser;
import app.prefs.PreferencesApi;
import f.g.q.client.ClientInfo;
import f.g.q.j.session.SessionManager;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Creates the software update controller on every get().
 */
@DaggerGenerated
public final class SoftwareUpdateControllerImpl_Factory implements Factory<SoftwareUpdateControllerImpl> {
  public final Provider<Context> contextProvider;
  public final Provider<PreferencesApi> prefsProvider;
  public final Provider<SessionManager> objectStoreManagerProvider;
  public final Provider<ConnectionDetailsManager> connectionDetailsManagerProvider;
  public final Provider<SettingsReader> telephonyManagerProvider;
  public final Provider<ClientInfo> clientContextProvider;
  public final Provider<ProxyDiscoveryTarget> prefsListenerProvider;
  public final Provider<JsonParser> jsonParserProvider;
  public final Provider<Serializer> dnsResolverFactoryProvider;
  public final Provider<ProblemReportBackend> problemReportHelperProvider;
  public final Provider<ProblemReportSender> problemReporterSubmitterProvider;

  /**
   * The constructor only stores the providers. A dependency is created only when get() calls its
   * provider.
   */
  public SoftwareUpdateControllerImpl_Factory(Provider<Context> contextProvider, Provider<PreferencesApi> prefsProvider,
      Provider<SessionManager> objectStoreManagerProvider,
      Provider<ConnectionDetailsManager> connectionDetailsManagerProvider,
      Provider<SettingsReader> telephonyManagerProvider, Provider<ClientInfo> clientContextProvider,
      Provider<ProxyDiscoveryTarget> prefsListenerProvider, Provider<JsonParser> jsonParserProvider,
      Provider<Serializer> dnsResolverFactoryProvider, Provider<ProblemReportBackend> problemReportHelperProvider,
      Provider<ProblemReportSender> problemReporterSubmitterProvider) {
    this.contextProvider = contextProvider;
    this.prefsProvider = prefsProvider;
    this.objectStoreManagerProvider = objectStoreManagerProvider;
    this.connectionDetailsManagerProvider = connectionDetailsManagerProvider;
    this.telephonyManagerProvider = telephonyManagerProvider;
    this.clientContextProvider = clientContextProvider;
    this.prefsListenerProvider = prefsListenerProvider;
    this.jsonParserProvider = jsonParserProvider;
    this.dnsResolverFactoryProvider = dnsResolverFactoryProvider;
    this.problemReportHelperProvider = problemReportHelperProvider;
    this.problemReporterSubmitterProvider = problemReporterSubmitterProvider;
  }

  @Override
  public SoftwareUpdateControllerImpl get() {
    // Each get() makes a new controller from the current context and preferences.
    return new SoftwareUpdateControllerImpl(contextProvider.get(), prefsProvider.get());
  }
}

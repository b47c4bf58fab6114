package app.core.engine;

import android.content.Context;
import app.cache.CompressionProxyState;
import app.cache.ConnectionDetailsManager;
import app.cache.forwarding.DataCompressionListener;
import app.cache.manager.NetworkStateController;
import app.cache.manager.ProblemReportSender;
import app.cache.manager.ProxyControlBase;
import app.cache.manager.ProxyDiscoveryTarget;
import app.cache.manager.ServiceController;
import app.cache.manager.SsidSessionTracker;
import app.cache.usage.CacheBackend;
import app.cache.usage.ProblemReportBackend;
import app.cache.usage.QuotaTracker;
import app.cache.usage.ResponseHandler;
import app.cache.usage.SettingsReader;
import app.console.ConnectionState;
import app.console.DnsStatsTracker;
import app.console.MmcClient;
import app.console.PostIntervals;
import app.console.PostScheduler;
import app.console.Serializer;
import app.device.identity.BlacklistStore;
import app.device.identity.ScanListener;
import app.di.NetworkEventHandler;
import app.di.ProxyController;
import app.json.JsonParser;
import app.prefs.NetworkPolicy;
import app.prefs.PreferencesApi;
import app.prefs.TrialManager;
import app.report.events.ReportEventListener;
import app.sps.auth.SpsAuthApi;
import auth.proxy.ClientAuthSource;
import f.g.k.cacheentry.AbstractCacheListener;
import f.g.q.client.ClientInfo;
import f.g.q.j.database.DaoProvider;
import f.g.q.j.database.DatabaseFactory;
import f.g.q.j.database.SessionProvider;
import f.g.q.j.session.SessionManager;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Creates the client controller on every get().
 */
@DaggerGenerated
public final class ClientControllerImpl_Factory implements Factory {
  public final Provider<Context> contextProvider;

  public final Provider<CompressionProxyState> compressionStateProvider;

  public final Provider<ConnectionState> connectionStateProvider;

  public final Provider<ClientInfo> clientInfoProvider;

  public final Provider<PreferencesApi> preferencesProvider;

  public final Provider<ProxyDiscoveryTarget> proxyTargetProvider;

  public final Provider<SessionManager> sessionManagerProvider;

  public final Provider<SettingsReader> settingsReaderProvider;

  public final Provider<DaoProvider> daoProviderProvider;

  public final Provider<DatabaseFactory> databaseFactoryProvider;

  public final Provider<DataCompressionListener> compressionListenerProvider;

  public final Provider<ConnectionDetailsManager> connectionDetailsProvider;

  public final Provider<BlacklistStore> blacklistProvider;

  public final Provider<SessionProvider> sessionProviderProvider;

  public final Provider<ResponseHandler> eventBusProvider;

  public final Provider<ServiceController> softwareUpdateControllerProvider;

  public final Provider<ScanListener> blacklistUpdaterProvider;

  public final Provider<JsonParser> jsonParserProvider;

  public final Provider<NetworkPolicy> networkPolicyProvider;

  public final Provider<QuotaTracker> quotaTrackerProvider;

  public final Provider<MmcClient> mmcClientProvider;

  public final Provider<PostScheduler> postSchedulerProvider;

  public final Provider<PostIntervals> postIntervalsProvider;

  public final Provider<ProxyControlBase> proxyControlProvider;

  public final Provider<AbstractCacheListener> cacheListenerProvider;

  public final Provider<CacheBackend> cacheBackendProvider;

  public final Provider<Serializer> serializerProvider;

  public final Provider<ProblemReportBackend> problemReportBackendProvider;

  public final Provider<ProxyController> featureManagerProvider;

  public final Provider<TrialManager> trialManagerProvider;

  public final Provider<ClientAuthSource> clientAuthSourceProvider;

  public final Provider<NetworkStateController> serviceManagerStateProvider;

  public final Provider<SsidSessionTracker> ssidTrackerProvider;

  public final Provider<ReportEventListener> subscriptionManagerProvider;

  public final Provider<DnsStatsTracker> dnsStatsTrackerProvider;

  public final Provider<SpsAuthApi> clientStateProvider;

  public final Provider<ProblemReportSender> problemReportSenderProvider;

  public ClientControllerImpl_Factory(Provider<Context> contextProvider, Provider<CompressionProxyState> compressionStateProvider, Provider<ConnectionState> connectionStateProvider, Provider<ClientInfo> clientInfoProvider, Provider<PreferencesApi> preferencesProvider, Provider<ProxyDiscoveryTarget> proxyTargetProvider, Provider<SessionManager> sessionManagerProvider, Provider<SettingsReader> settingsReaderProvider, Provider<DaoProvider> daoProviderProvider, Provider<DatabaseFactory> databaseFactoryProvider, Provider<DataCompressionListener> compressionListenerProvider, Provider<ConnectionDetailsManager> connectionDetailsProvider, Provider<BlacklistStore> blacklistProvider, Provider<SessionProvider> sessionProviderProvider, Provider<ResponseHandler> eventBusProvider, Provider<ServiceController> softwareUpdateControllerProvider, Provider<ScanListener> blacklistUpdaterProvider, Provider<JsonParser> jsonParserProvider, Provider<NetworkPolicy> networkPolicyProvider, Provider<QuotaTracker> quotaTrackerProvider, Provider<MmcClient> mmcClientProvider, Provider<PostScheduler> postSchedulerProvider, Provider<PostIntervals> postIntervalsProvider, Provider<ProxyControlBase> proxyControlProvider, Provider<AbstractCacheListener> cacheListenerProvider, Provider<CacheBackend> cacheBackendProvider, Provider<Serializer> serializerProvider, Provider<ProblemReportBackend> problemReportBackendProvider, Provider<ProxyController> featureManagerProvider, Provider<TrialManager> trialManagerProvider, Provider<ClientAuthSource> clientAuthSourceProvider, Provider<NetworkStateController> serviceManagerStateProvider, Provider<SsidSessionTracker> ssidTrackerProvider, Provider<ReportEventListener> subscriptionManagerProvider, Provider<DnsStatsTracker> dnsStatsTrackerProvider, Provider<SpsAuthApi> clientStateProvider, Provider<ProblemReportSender> problemReportSenderProvider) {
    this.contextProvider = contextProvider;
    this.compressionStateProvider = compressionStateProvider;
    this.connectionStateProvider = connectionStateProvider;
    this.clientInfoProvider = clientInfoProvider;
    this.preferencesProvider = preferencesProvider;
    this.proxyTargetProvider = proxyTargetProvider;
    this.sessionManagerProvider = sessionManagerProvider;
    this.settingsReaderProvider = settingsReaderProvider;
    this.daoProviderProvider = daoProviderProvider;
    this.databaseFactoryProvider = databaseFactoryProvider;
    this.compressionListenerProvider = compressionListenerProvider;
    this.connectionDetailsProvider = connectionDetailsProvider;
    this.blacklistProvider = blacklistProvider;
    this.sessionProviderProvider = sessionProviderProvider;
    this.eventBusProvider = eventBusProvider;
    this.softwareUpdateControllerProvider = softwareUpdateControllerProvider;
    this.blacklistUpdaterProvider = blacklistUpdaterProvider;
    this.jsonParserProvider = jsonParserProvider;
    this.networkPolicyProvider = networkPolicyProvider;
    this.quotaTrackerProvider = quotaTrackerProvider;
    this.mmcClientProvider = mmcClientProvider;
    this.postSchedulerProvider = postSchedulerProvider;
    this.postIntervalsProvider = postIntervalsProvider;
    this.proxyControlProvider = proxyControlProvider;
    this.cacheListenerProvider = cacheListenerProvider;
    this.cacheBackendProvider = cacheBackendProvider;
    this.serializerProvider = serializerProvider;
    this.problemReportBackendProvider = problemReportBackendProvider;
    this.featureManagerProvider = featureManagerProvider;
    this.trialManagerProvider = trialManagerProvider;
    this.clientAuthSourceProvider = clientAuthSourceProvider;
    this.serviceManagerStateProvider = serviceManagerStateProvider;
    this.ssidTrackerProvider = ssidTrackerProvider;
    this.subscriptionManagerProvider = subscriptionManagerProvider;
    this.dnsStatsTrackerProvider = dnsStatsTrackerProvider;
    this.clientStateProvider = clientStateProvider;
    this.problemReportSenderProvider = problemReportSenderProvider;
  }

  @Override
  public Object get() {
    return new NetworkEventHandler(contextProvider.get(), compressionStateProvider.get(),
        connectionStateProvider.get(), clientInfoProvider.get(), preferencesProvider.get(),
        proxyTargetProvider.get(), sessionManagerProvider.get(), settingsReaderProvider.get(),
        daoProviderProvider.get(), databaseFactoryProvider.get(), compressionListenerProvider.get(),
        connectionDetailsProvider.get(), blacklistProvider.get(), sessionProviderProvider.get(),
        eventBusProvider.get(), softwareUpdateControllerProvider.get(), blacklistUpdaterProvider.get(),
        jsonParserProvider.get(), networkPolicyProvider.get(), quotaTrackerProvider.get(),
        mmcClientProvider.get(), postSchedulerProvider.get(), postIntervalsProvider.get(),
        proxyControlProvider.get(), cacheListenerProvider.get(), cacheBackendProvider.get(),
        serializerProvider.get(), problemReportBackendProvider.get(), featureManagerProvider.get(),
        trialManagerProvider.get(), clientAuthSourceProvider.get(), serviceManagerStateProvider.get(),
        ssidTrackerProvider.get(), subscriptionManagerProvider.get(), dnsStatsTrackerProvider.get(),
        clientStateProvider.get(), problemReportSenderProvider.get());
  }
}

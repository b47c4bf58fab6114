/*
 * Builds the object graph for the VPN build of the app and hands its parts to Android entry points
 * that cannot take constructor arguments. The constructor turns each binding of melvinorModule and
 * vpnModule into a Provider field. Most are wrapped in DoubleCheck, so the first get() creates the
 * instance and every later get() returns it; a few are left unwrapped and reach their factory on
 * every call. Each inject method copies those instances into the public fields of one activity,
 * service, receiver, fragment or preference, so all of them share one preferences API, one client
 * context, one UI helper and one set of controllers. The accessor and getX methods expose the same
 * single instances to other code, while dnsConfiguration() and getLogging() build a new object on
 * each call. The constructor must finish before any other method runs, because every method reads
 * the provider fields it assigns.
 */
package app.core.engine.component;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvinor.akamai.protocol.wirerepresentation.BuilderAPI;
import com.melvinor.akamai.protocol.wirerepresentation.ParserAPI;
import com.melvinor.akamai.protocol.wirerepresentation.Validator;
import com.velledex.billing.services.BaseProductIntentService;
import com.velledex.billing.services.BaseProductIntentService_MembersInjector;
import com.velledex.billing.services.RetryServerIntentService;
import com.velledex.billing.services.RetryServerIntentService_MembersInjector;
import com.velledex.billing.services.SecureWifiRetryServerIntentService;
import com.velledex.billing.services.SecureWifiRetryServerIntentService_MembersInjector;
import com.velledex.cacheengine.StatisticsProvider;
import com.velledex.cacheengine.app.SimpleBaseActivity;
import com.velledex.cacheengine.app.blacklist.DomainBlacklistDialogActivity;
import com.velledex.cacheengine.app.welviza.WelviZaActivity;
import com.velledex.cacheengine.app.welviza.SimpleWelviZaActivity;
import com.velledex.cacheengine.app.connectionmonitor.ConnectionMonitorActivity;
import com.velledex.cacheengine.app.datasaver.SimpleDataSaverActivity;
import com.velledex.cacheengine.app.datasaver.SimpleDataSaversPreferenceFragment;
import com.velledex.cacheengine.app.main.base.BaseActivity;
import com.velledex.cacheengine.app.main.web.WebViewActivity;
import com.velledex.cacheengine.app.misc.DebugActivity;
import com.velledex.cacheengine.app.misc.HelpActivity;
import com.velledex.cacheengine.app.misc.ManageSpaceActivity;
import com.velledex.cacheengine.app.misc.SendSupportRequestActivity;
import com.velledex.cacheengine.app.misc.SettingsActivity;
import com.velledex.cacheengine.app.misc.SubscriptionsActivity;
import com.velledex.cacheengine.app.safeweb.SimpleSafeWebActivity;
import com.velledex.cacheengine.app.safeweb.SimpleSafeWebPreferenceFragment;
import com.velledex.cacheengine.app.securewifi.SimpleSecureWifiActivity;
import com.velledex.cacheengine.app.trial.SimpleIconTextActivity;
import com.velledex.cacheengine.app.lanrilix.SimpleLanriLixActivity;
import com.velledex.cacheengine.app.lanrilix.SimpleLanriLixPreferenceFragment;
import com.velledex.cacheengine.app.wifisecurity.DoNotWarnListActivity;
import com.velledex.cacheengine.app.wifisecurity.SecureWifiHeadsUpNotificationBroadcastReceiver;
import com.velledex.cacheengine.app.wifisecurity.SecureWifiIntentService;
import com.velledex.cacheengine.app.wifisecurity.SecureWifiSettings;
import com.velledex.cacheengine.app.wifisecurity.UnsecuredWifiNetworkActivity;
import com.velledex.cacheengine.firebase.MelvinorFirebaseMessagingService;
import com.velledex.cacheengine.manager.CaptivePortalCheckTaskService;
import com.velledex.cacheengine.manager.EventNotificationManagerProvider;
import com.velledex.cacheengine.manager.ManagedConfigBroadcastReceiver;
import com.velledex.cacheengine.manager.ManagedConfigIntentService;
import com.velledex.cacheengine.manager.ProxyManager;
import com.velledex.cacheengine.manager.ScreenReceiver;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.manager.ServiceManagerIntentService;
import com.velledex.cacheengine.manager.SoftwareUpdateCheckIntentService;
import com.velledex.cacheengine.manager.SoftwareUpdateManager;
import com.velledex.cacheengine.manager.WifiSessionListenerIntentService;
import com.velledex.cacheengine.permissions.GpsSettingsPromptActivity;
import com.velledex.cacheengine.permissions.PermissionRequestActivity;
import com.velledex.cacheengine.preference.DnsPreference;
import com.velledex.cacheengine.preference.VersionDialogPreference;
import com.velledex.cacheengine.ui.mitm.MITMWarningActivity;
import com.velledex.cacheengine.vpn.BaseVpnCacheService;
import com.velledex.cacheengine.vpn.VpnActivity;
import com.velledex.cacheengine.vpn.VpnCacheService;
import com.velledex.cacheengine.vpn.VpnMainMoboActivity;
import com.velledex.cacheengine.vpn.VpnPromptActivity;
import com.velledex.cacheengine.vpn.VpnServiceManager;
import com.velledex.cacheengine.vpn.VpnSetupWizardActivity;
import com.velledex.cacheengine.wifibonding.CaptivePortalHandlerActivity;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.util.ConnectivityPoller;
import com.velledex.util.NotificationPublisher;
import com.velledex.util.StartServiceJob;

import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import agent.license.ProductManagerFactory;
import app.prefs.PrefDefaults;
import app.prefs.PreferenceValidator;
import app.core.engine.BaseComponent;
import app.core.engine.ClientControllerImpl_Factory;
import app.core.engine.DefaultTimeSource_Factory;
import app.di.MelvinorModule;
import app.core.engine.MobolizeModule_ProvideAuthManagerFactory;
import app.core.engine.MobolizeModule_ProvideBitrateManagerFactory;
import app.core.engine.MobolizeModule_ProvideCacheEngineContextFactory;
import app.core.engine.MobolizeModule_ProvideCacheUsageDataSourceFactoryFactory;
import app.core.engine.MobolizeModule_ProvideConnectionDetailsManagerFactory;
import app.core.engine.MobolizeModule_ProvideContextFactory;
import app.core.engine.MobolizeModule_ProvideDataCompressionProxyManagerFactory;
import app.core.engine.MobolizeModule_ProvideDataUsageMonitorFactory;
import app.core.engine.MobolizeModule_ProvideDataUsageReporterFactory;
import app.core.engine.MobolizeModule_ProvideDcpProbeFactory;
import app.core.engine.MobolizeModule_ProvideDcpTestResultsFactory;
import app.core.engine.MobolizeModule_ProvideDnsCacheFactory;
import app.core.engine.MobolizeModule_ProvideDnsProxyFactory;
import app.core.engine.MobolizeModule_ProvideDnsStatisticsManagerFactory;
import app.core.engine.MobolizeModule_ProvideDomainBlacklistDataSourceFactoryFactory;
import app.core.engine.MobolizeModule_ProvideDomainBlacklistFactory;
import app.core.engine.MobolizeModule_ProvideEffectiveOptimizationLevelFactory;
import app.core.engine.MobolizeModule_ProvideEventBusFactory;
import app.core.engine.MobolizeModule_ProvideEventFilterFactory;
import app.core.engine.MobolizeModule_ProvideEventFormatterFactory;
import app.core.engine.MobolizeModule_ProvideEventLogFactory;
import app.core.engine.MobolizeModule_ProvideEventNotificationManagerFactory;
import app.core.engine.MobolizeModule_ProvideEventRegistryFactory;
import app.core.engine.MobolizeModule_ProvideFeatureManagerFactory;
import app.core.engine.MobolizeModule_ProvideGpsLocationFactory;
import app.core.engine.MobolizeModule_ProvideJsonParserFactory;
import app.core.engine.MobolizeModule_ProvideManagedSharedPreferencesFactory;
import app.core.engine.MobolizeModule_ProvideMoboSharedPrefsFactory;
import app.core.engine.MobolizeModule_ProvideMoboSharedPrefsListenerFactory;
import app.core.engine.MobolizeModule_ProvidePlatformRestrictionsFactory;
import app.core.engine.MobolizeModule_ProvidePrefDefaultsFactory;
import app.core.engine.MobolizeModule_ProvidePreferenceValidatorFactory;
import app.core.engine.MobolizeModule_ProvidePreferencesManagerFactory;
import app.core.engine.MobolizeModule_ProvideProblemReportHelperFactory;
import app.core.engine.MobolizeModule_ProvideProblemReportUploaderFactory;
import app.core.engine.MobolizeModule_ProvideProblemReporterSubmitterFactory;
import app.core.engine.MobolizeModule_ProvideProcReaderFactory;
import app.core.engine.MobolizeModule_ProvideBuilderApiFactory;
import app.core.engine.MobolizeModule_ProvideProxyPlatformFactory;
import app.core.engine.MobolizeModule_ProvideProxyServiceManagerFactory;
import app.core.engine.MobolizeModule_ProvideSharedPrefStoreFactory;
import app.core.engine.MobolizeModule_ProvideSharedPreferencesFactory;
import app.core.engine.MobolizeModule_ProvideSoftwareUpdateControllerFactory;
import app.core.engine.MobolizeModule_ProvideStorageHelperFactory;
import app.core.engine.MobolizeModule_ProvideSubscriptionManagerFactory;
import app.core.engine.MobolizeModule_ProvideSubscriptionRepositoryFactory;
import app.core.engine.MobolizeModule_ProvideTelephonyNotifierFactory;
import app.core.engine.MobolizeModule_ProvideTimerFactoryFactory;
import app.core.engine.MobolizeModule_ProvideUiStatusFactory;
import app.core.engine.MobolizeModule_ProvideVpnControllerFactory;
import app.core.engine.ProcStatsReader;
import app.core.engine.ProcStatsReader_Factory;
import app.core.engine.service.ActivationHandlerImpl_Factory;
import app.core.engine.service.DefaultVpnController_Factory;
import app.core.engine.service.PathManagerImpl_Factory;
import app.core.engine.service.PlatformRestrictionsImpl;
import app.core.engine.service.PlatformRestrictionsImpl_Factory;
import app.core.engine.service.SoftwareUpdateControllerImpl;
import app.core.engine.service.SoftwareUpdateControllerImpl_Factory;
import app.core.engine.service.VpnController;
import app.core.ui.features.screens.secondary.optimize.chart.UsageChartFragment;
import app.secure.wifi.SecureWifiFragment;
import app.core.helper.UiHelperImpl_Factory;
import app.json.JsonParser;
import app.cache.ConnectionDetailsManager;

import agent.license.message.LicenseMessageFactory;
import app.account.match.ProxyService;
import app.alerts.AlertManager;
import app.alerts.SyncState;
import app.bandwidth.AppIdResolver;
import app.bandwidth.NetworkRestrictions;
import app.blacklist.BlacklistUpdater;
import app.cache.CompressionProxyState;
import app.cache.forwarding.ConnectionController;
import app.cache.forwarding.DataCompressionListener;
import app.cache.forwarding.ProxyResolver;
import app.cache.forwarding.ProxySession;
import app.cache.manager.ConnectionStateListener;
import app.cache.manager.DataCompressionController;
import app.cache.manager.ExclusionList;
import app.cache.manager.ManualModeController;
import app.cache.manager.NetworkController;
import app.cache.manager.NetworkStateController;
import app.cache.manager.PathManager;
import app.cache.manager.ProxyControlBase;
import app.cache.manager.ProxyDiscoveryTarget;
import app.cache.manager.ProxyStateListener;
import app.cache.manager.ServiceProvider;
import app.cache.manager.SessionComponents;
import app.cache.manager.SimRestrictionListener;
import app.cache.manager.SsidSessionTracker;
import app.cache.manager.StatusReporter;
import app.cache.manager.WifiSessionListener;
import app.cache.reader.ReaderFactory;
import app.cache.reader.StampProvider;
import app.cache.usage.AgentSettingsListener;
import app.cache.usage.AgentSettingsStore;
import app.cache.usage.CacheBackend;
import app.cache.usage.CacheService2;
import app.cache.usage.ConnectionStats;
import app.cache.usage.PreferenceReader;
import app.cache.usage.ProblemReportBackend;
import app.cache.usage.ResponseHandler;
import app.cache.usage.SettingsReader;
import app.console.DnsStatsTracker;
import app.console.MmcClient;
import app.core.main.manager.TelephonyHelper;
import app.device.identity.BlacklistStore;
import app.di.ActivationHandlerFactory;
import app.di.AgentSettingsListenerFactory;
import app.di.AkamaiApiFactory;
import app.di.ApiClientFactory;
import app.di.ApiClientFactory2;
import app.di.AppUidResolverFactory;
import app.di.AuthStoreFactory;
import app.di.BlacklistUpdaterFactory;
import app.di.CacheEngineSettings;
import app.di.CacheStatsReport;
import app.account.store.AccountManager;
import app.account.store.PreferencesManager;
import app.di.CacheStoreFactory;
import app.di.ClientControllerFactory;
import app.di.CompositeHandlerFactory;
import app.di.ConnectionClassManagerFactory;
import app.di.ContextHandlerFactory;
import app.di.DataCompressionNotificationFactory;
import app.di.DataProviderFactory;
import app.di.DataUsageDataSourceFactory;
import app.di.DefaultBuilderFactory;
import app.di.DefaultServiceFactory;
import app.di.DirectoryReaderFactory;
import app.di.ManagerFactory;
import app.di.NetworkEventHandler;
import app.di.NetworkStatusFactory;
import app.di.ObjectStoreManagerFactory;
import app.di.ParserApiFactory;
import app.di.ParserServiceFactory;
import app.di.PreferenceListenerFactory;
import app.di.ProbeFactory;
import app.di.ProxyConfigFactory;
import app.di.ProxyController;
import app.di.ProxyFactory;
import app.di.ProxyManagerFactory;
import app.di.RawPreferencesStoreFactory;
import app.di.ResponseHandlerFactory;
import app.di.RestrictNetworkManagerFactory;
import app.di.ServiceBundleFactory;
import app.di.ProxyServiceController;
import app.di.SettingsFactory;
import app.di.SimRestrictionNotifierFactory;
import app.di.SsidPreferencesFactory;
import app.di.StatusProviderFactory;
import app.di.ValidatorFactory;
import app.di.ValidatorServiceFactory;
import app.di.component.ProvideConfigFactory;
import app.di.component.ProvideEngineFactory;
import app.di.component.ProvideMainModelFactory;
import app.di.component.ProvideSessionFactory;
import app.di.component.ProvideTelephonyFactory;
import app.di.component.VpnComponent;
import app.di.component.VpnFrontConfig;
import app.di.component.VpnFrontConfigFactory;
import app.di.component.VpnFrontProviderFactory;
import app.di.component.VpnModule;
import app.di.manager.DefaultActivationHandler;
import app.dns.ProtectionStatus;
import app.dns2.Dns64Listener2;
import app.net.callbacks.Connector;
import app.net.callbacks.HostVerifier;
import app.net.stats.ProcNetUidResolver;
import app.prefs.Clock;
import app.prefs.EventSink;
import app.prefs.NetworkPolicy;
import app.prefs.PrefStore;
import app.prefs.PreferencesApi;
import app.prefs.TrialEventListener;
import app.prefs.TrialManager;
import app.report.events.ReportEventListener;
import app.setup.model.FeatureController;
import app.sps.auth.SpsAuthApi;
import auth.proxy.ClientAuthSource;
import f.g.k.cacheentry.AbstractCacheListener;
import f.g.m.v4.blocked.BlockedTrafficTester;
import f.g.m.v4.blocked.PendingNotifications;
import f.g.m.v4.blocked.UidFilterControl;
import f.g.q.client.ClientInfo;
import f.g.q.j.database.DaoProvider;
import f.g.q.j.database.DatabaseFactory;
import f.g.q.j.session.SessionManager;
import f.g.setup.ProtectionStatusSource;

import app.prefs.ConfigurablePreferences;
import app.cache.manager.ProxyConnectionManager;
import app.cache.manager.CacheEngineProxy;
import app.bandwidth.BandwidthManager;
import app.optimization.DataOptimizer;
import app.cache.usage.QuotaTracker;
import app.console.ConnectionState;
import app.di.component.VpnEventListener;
import app.di.MmcContextFactory;
import app.di.component.VpnManagerRegistryFactory;
import app.di.component.ProvideStatusFactory;
import f.g.q.j.database.SessionProvider;
import app.cas.protocol.CasApi;
import app.cas.protocol.CasSupportApi;
import app.cache.manager.ReporterFactory;
import app.cache.manager.ReportSink;
import app.engine.service.control.ProxyServiceManager;
import app.activity.ActivityUpdates;
import app.core.engine.MobolizeModule_ProvideConnectionMonitorFactory;
import app.net.callbacks.DefaultHttpConnection;
import app.device.identity.ScanListener;
import app.cache.manager.ServiceController;
import app.console.PostScheduler;
import app.console.PostIntervals;
import app.console.Serializer;
import app.cache.manager.ProblemReportSender;
import app.di.component.ProvideDefaultFactory;
import app.optimization.DataOptimizerFactory;
import app.cache.manager.CacheEngineProxyFactory;
import app.cache.manager.DataCompressionControllerFactory;
import app.cache.manager.ConnectionManagerFactory;
import app.bandwidth.BandwidthManagerFactory;
import app.di.SettingsHandlerFactory;
import app.cache.manager.EmailReportSender;
import app.cache.forwarding.DataCompressionProber;
import java.util.Objects;

import javax.inject.Provider;

/**
 * Dagger component wiring the engine module and the VPN module into the app's
 * activities, services, receivers and fragments.
 */
@DaggerGenerated
public final class VpnComponentImpl implements VpnComponent, BaseComponent {
    /**
     * The only module kept in a field, and final, because dnsConfiguration() needs it after
     * construction; vpnModule is read only inside the constructor and is not stored.
     */
    public final MelvinorModule melvinorModule;
    /**
     * Memoised Context at the root of the graph. Many factories take it, and getLogging, the
     * SecureWifiService injector and injectDataSaverSettings also read it directly.
     */
    public Provider<Context> contextProvider;
    /**
     * The raw store from RawPreferencesStoreFactory. Although its type matches
     * sharedPrefStoreProvider, it is a separate binding; the preferences manager, the feature
     * manager, the shared-preference change listener and the settings migration are built on this
     * one.
     */
    public Provider<PrefStore> prefStoreProvider;
    public Provider<PrefDefaults> prefDefaultsProvider;
    /**
     * The single ResponseHandler that the injectors hand out under the name eventBus. The
     * preferences manager, bitrate manager, feature manager, auth manager and others receive the
     * same memoised instance, so an event posted through one reaches the same object the others
     * hold.
     */
    public Provider<ResponseHandler> eventBusProvider;
    /**
     * Built from the raw store, the defaults and the event bus. Both sharedPrefStoreProvider and
     * managedSharedPreferencesProvider are derived from this one instance.
     */
    public Provider<ConfigurablePreferences> preferencesManagerProvider;
    /**
     * The second PrefStore binding, derived from the preferences manager rather than taken from
     * the module. moboSharedPrefs, the object store manager and the shared-prefs listener are
     * built on this derived store, not on the raw one.
     */
    public Provider<PrefStore> sharedPrefStoreProvider;
    /**
     * Built from the defaults alone. It feeds moboSharedPrefs and is returned by
     * preferenceValidator(); getPreferenceValidator() returns a different binding.
     */
    public Provider<PreferenceValidator> preferenceValidatorProvider;
    /**
     * The PreferencesApi that almost every injector assigns, under many field names. It is
     * memoised, so all of them share one instance.
     */
    public Provider<PreferencesApi> moboSharedPrefsProvider;
    /**
     * Not memoised: each get() reaches PlatformRestrictionsImpl_Factory. Only the factory behind
     * platformRestrictionsProvider is given this provider.
     */
    public Provider<PlatformRestrictionsImpl> platformRestrictionsImplProvider;
    /**
     * The memoised ProxyStateListener that injectors assign under names such as notifier,
     * foregroundHelper, captiveChecker and licenseChecker. All of those fields hold the same
     * object.
     */
    public Provider<ProxyStateListener> platformRestrictionsProvider;
    public Provider<ServiceProvider> broadcastReceiverFactoryProvider;
    public Provider<VpnFrontConfig> clientContextImplProvider;
    /**
     * The ClientInfo that clientContext() and getBaseComponent() both return; every injector field
     * filled from here holds that same instance.
     */
    public Provider<ClientInfo> clientContextProvider;
    /**
     * Its getSession() supplies the session argument of both debug statistics reports, so those
     * reports read this memoised instance.
     */
    public Provider<SessionProvider> domainBlacklistDataSourceFactoryProvider;
    public Provider<Clock> storageHelperProvider;
    /**
     * The DaoProvider whose header, file, body, account, cookie and request DAOs both statistics
     * reports take. Many injectors also assign it directly under names such as wifiRepository,
     * statsRepository and daoProvider.
     */
    public Provider<DaoProvider> dataUsageDataSourceFactoryProvider;
    /**
     * The SessionManager whose getAccountManager and getPreferencesManager can throw
     * IllegalStateException; injectDebugActivity catches that exception, while
     * injectDataSaverSettings lets it propagate.
     */
    public Provider<SessionManager> objectStoreManagerProvider;
    /**
     * Built on the shared DefaultTimeSource factory. It is passed into both statistics reports and
     * into the blacklist updater, so all three share the same ReaderFactory.
     */
    public Provider<ReaderFactory> timeSourceProvider;
    public Provider<DatabaseFactory> cacheUsageDataSourceFactoryProvider;
    /**
     * The CacheBackend combining the time source with the cache-usage data source; the injectors
     * assign it under names such as cacheUsage, statusProvider and settings.
     */
    public Provider<CacheBackend> cacheUsageProvider;
    public Provider<DataCompressionProxyManager> dataCompressionProxyManagerProvider;
    public Provider<CompressionProxyState> cacheEngineContextProvider;
    public Provider<ConnectionState> dnsSettingsProvider;
    public Provider<AppIdResolver> networkMonitorProvider;
    /**
     * Not memoised. A consumer added later that calls get() on this field goes to
     * BandwidthManagerFactory on each call and does not share the bitrate manager's
     * BandwidthManager.
     */
    public Provider<BandwidthManager> bandwidthEstimatorProvider;
    public Provider<CacheService2> bitrateManagerProvider;
    public Provider<ConnectionStats> connectionClassManagerProvider;
    public Provider<ProxyResolver> dcpTestResultsProvider;
    public Provider<QuotaTracker> dataUsageMonitorProvider;
    /**
     * Not memoised; only the effective optimization level factory is given it.
     */
    public Provider<DataOptimizer> optimizationAdvisorProvider;
    /**
     * The NetworkPolicy built from the event bus, the optimization advisor, the compression proxy
     * manager, the engine context and the preferences. VPN services, SoftwareUpdateManager and
     * many controllers share it.
     */
    public Provider<NetworkPolicy> effectiveOptimizationLevelProvider;
    public Provider<SsidSessionTracker> dataUsageReporterProvider;
    /**
     * The AgentSettingsStore returned by ssidPreferences() and getAgentSettingsStore(). Several
     * injectors fill two of their fields from it, which leaves both fields holding one object.
     */
    public Provider<AgentSettingsStore> ssidPreferencesProvider;
    public Provider<ManualModeController> manualProtectionManagerProvider;
    /**
     * Memoised even though it holds an implementation type. dcpNotificationStateProvider's factory
     * and dcpProbeProvider's factory are both handed this provider, so both read the same
     * controller.
     */
    public Provider<DataCompressionController> dcpNotificationStateImplProvider;
    public Provider<DataCompressionListener> dcpNotificationStateProvider;
    public Provider<AlertManager> uiHelperImplProvider;
    public Provider<ProxyControlBase> uiHelperProvider;
    /**
     * Not memoised; only the factory behind connectionDetailsManagerProvider is given it.
     */
    public Provider<ProxyConnectionManager> connectionDetailsManagerImplProvider;
    /**
     * The ConnectionDetailsManager that connectionDetailsManager() and getConnectionMonitor()
     * return. The auth manager, path manager, client controller and protection controller are all
     * built on this one instance.
     */
    public Provider<ConnectionDetailsManager> connectionDetailsManagerProvider;
    public Provider<ExclusionList> eventNotificationManagerProvider;
    public Provider<TelephonyHelper> telephonyNotifierProvider;
    public Provider<SettingsReader> telephonyManagerProvider;
    public Provider<HostVerifier> protocolSerializerProvider;
    /**
     * Unwrapped on purpose, as the constructor notes. dnsConfiguration() builds its MmcClient on
     * its own and does not go through this field.
     */
    public Provider<MmcClient> dnsConfigurationProvider;
    public Provider<LicenseMessageFactory> storeClientProvider;
    public Provider<ProductManagerFactory> productManagerFactoryProvider;
    public Provider<ParserAPI> parserApiProvider;
    public Provider<DnsStatsTracker> dnsStatisticsManagerProvider;
    public Provider<PreferenceReader> managedConfigurationProvider;
    public Provider<SpsAuthApi> clientStateProvider;
    public Provider<BuilderAPI> builderApiProvider;
    public Provider<JsonParser> jsonParserProvider;
    public Provider<Validator> validatorProvider;
    public Provider<Connector> protocolMessageFactoryProvider;
    public Provider<CasApi> apiClientProvider;
    public Provider<ReporterFactory> subscriptionRepositoryProvider;
    public Provider<ReportEventListener> subscriptionManagerProvider;
    public Provider<ProxyController> featureManagerProvider;
    /**
     * Not memoised; only proxyServiceManagerProvider's factory is given it.
     */
    public Provider<CacheEngineProxy> proxyServiceManagerImplProvider;
    /**
     * proxyServiceManager() and getReportSink() return this value as a ReportSink, so the
     * ProxyServiceManager type must be assignable to ReportSink.
     */
    public Provider<ProxyServiceManager> proxyServiceManagerProvider;
    public Provider<SimRestrictionListener> foregroundNotifierProvider;
    public Provider<ClientAuthSource> authenticationPreferenceProvider;
    public Provider<ConnectionStateListener> dcpLauncherProvider;
    public Provider<AbstractCacheListener> mitmStateProvider;
    public Provider<StatusReporter> statHandlerProvider;
    /**
     * Memoised directly, unlike most implementation providers here. getRedirectTracker() and
     * pathManagerProvider's factory therefore read one PathManager.
     */
    public Provider<PathManager> pathManagerImplProvider;
    public Provider<ConnectionController> pathManagerProvider;
    public Provider<TrialEventListener> notificationHelperProvider;
    public Provider<ProblemReportBackend> problemReportHelperProvider;
    public Provider<TrialManager> trialUtilsProvider;
    public Provider<CasSupportApi> authApiClientProvider;
    public Provider<ProxyService> authManagerProvider;
    public Provider<ProtectionStatus> protectionControllerProvider;
    public Provider<AgentSettingsListener> protectionStatusChangeListenerProvider;
    public Provider<NetworkStateController> serviceManagerStateProvider;
    public Provider<StampProvider> timerFactoryProvider;
    /**
     * Not memoised, and it carries twenty dependencies; only moboSharedPrefsListenerProvider's
     * factory is given it.
     */
    public Provider<ProxyServiceController> moboSharedPrefsListenerImplProvider;
    public Provider<ProxyDiscoveryTarget> moboSharedPrefsListenerProvider;
    public Provider<Serializer> dnsResolverFactoryProvider;
    public Provider<EmailReportSender> problemReportUploaderProvider;
    public Provider<ProblemReportSender> problemReporterSubmitterProvider;
    /**
     * Not memoised; only softwareUpdateControllerProvider's factory is given it.
     */
    public Provider<SoftwareUpdateControllerImpl> softwareUpdateControllerImplProvider;
    public Provider<ServiceController> softwareUpdateControllerProvider;
    public Provider<BlacklistStore> domainBlacklistProvider;
    /**
     * Not memoised. It is typed with the imported app.blacklist BlacklistUpdater.
     */
    public Provider<BlacklistUpdater> domainBlacklistUpdaterImplProvider;
    public Provider<ScanListener> domainBlacklistUpdaterProvider;
    public Provider<PostIntervals> dnsCacheProvider;
    public Provider<PostScheduler> dnsProxyProvider;
    /**
     * Not memoised; only clientControllerProvider's factory is given it.
     */
    public Provider<NetworkEventHandler> clientControllerImplProvider;
    public Provider<NetworkController> clientControllerProvider;
    public Provider<PendingNotifications> eventFilterProvider;
    public Provider<EventSink> gpsLocationProvider;
    /**
     * Not memoised; only procReaderProvider's factory is given it.
     */
    public Provider<ProcStatsReader> procStatsReaderProvider;
    public Provider<ProcNetUidResolver> procReaderProvider;
    /**
     * This SharedPreferences comes from the module alone, while managedSharedPreferencesProvider
     * derives its instance from the preferences manager; the two are separate bindings of the same
     * type.
     */
    public Provider<SharedPreferences> sharedPreferencesProvider;
    /**
     * Memoised, so sharedPreferenceChangeListener() and getPreferenceChangeListener() hand out the
     * same listener object.
     */
    public Provider<SharedPreferences.OnSharedPreferenceChangeListener> sharedPreferenceChangeListenerProvider;
    /**
     * Fully qualified, because the simple name NotificationPublisher is already imported from
     * com.velledex.util for injectNotificationPublisher.
     */
    public Provider<f.g.m.v4.blocked.NotificationPublisher> eventFormatterProvider;
    public Provider<BlockedTrafficTester> eventRegistryProvider;
    public Provider<UidFilterControl> eventLogProvider;
    public Provider<SessionComponents> responseEventHandlerFactoryProvider;
    public Provider<DataCompressionProber> dcpProbeProvider;
    public Provider<NetworkRestrictions> networkChangeMonitorProvider;
    public Provider<ProxySession> proxyPlatformProvider;
    public Provider<ActivityUpdates> connectionMonitorProvider;
    /**
     * The SyncState that StartServiceJob receives as serviceWaiter and the VPN cache services
     * receive as startServiceWaitLock, so all of them share one instance.
     */
    public Provider<SyncState> startServiceWaitLockProvider;
    public Provider<SharedPreferences> managedSharedPreferencesProvider;
    public Provider<CacheEngineSettings> prefsMigrationProvider;
    public Provider<VpnController> vpnControllerProvider;
    /**
     * Not memoised; only activationHandlerProvider's factory is given it.
     */
    public Provider<DefaultActivationHandler> activationHandlerImplProvider;
    public Provider<WifiSessionListener> activationHandlerProvider;
    public Provider<VpnEventListener> secureWifiNotifierProvider;
    public Provider<FeatureController> uiStatusProvider;
    public Provider<Dns64Listener2> dns64ManagerProvider;
    /**
     * protectionStatus(), getProtectionStatus() and getRedirectController() all read this
     * provider, so they return the same ProtectionStatusSource.
     */
    public Provider<ProtectionStatusSource> protectionStatusProvider;

    /**
     * Assigns every provider field in dependency order. Each factory stores the Provider objects
     * it is handed, so if a field were passed before it was assigned, the factory would capture
     * null and fail on its first get(). No instance is created here; each memoised object appears
     * on the first get() made on its provider, from an injector, an accessor or another factory.
     */
    public VpnComponentImpl(MelvinorModule melvinorModule, VpnModule vpnModule, VpnComponentBuilder builder) {
        this.melvinorModule = melvinorModule;
        // Assigned first because nearly every later factory takes the Context provider.
        contextProvider = DoubleCheck.provider(new MobolizeModule_ProvideContextFactory(melvinorModule));
        // The raw store, the defaults and the event bus must exist before the preferences manager
        // that takes all three.
        prefStoreProvider = DoubleCheck.provider(new RawPreferencesStoreFactory(melvinorModule));
        prefDefaultsProvider = DoubleCheck.provider(new MobolizeModule_ProvidePrefDefaultsFactory(melvinorModule));
        eventBusProvider = DoubleCheck.provider(new MobolizeModule_ProvideEventBusFactory(melvinorModule));
        // Starts the chain raw store, preferencesManager, sharedPrefStore, moboSharedPrefs; the
        // four assignments must keep this order, because each factory takes the provider assigned
        // just before it.
        preferencesManagerProvider = DoubleCheck.provider(new MobolizeModule_ProvidePreferencesManagerFactory(
                melvinorModule, prefStoreProvider, prefDefaultsProvider, eventBusProvider));
        // This derived store, not the raw prefStoreProvider, is the one moboSharedPrefs reads
        // through.
        sharedPrefStoreProvider = DoubleCheck.provider(new MobolizeModule_ProvideSharedPrefStoreFactory(
                melvinorModule, preferencesManagerProvider));
        preferenceValidatorProvider = DoubleCheck.provider(new MobolizeModule_ProvidePreferenceValidatorFactory(
                melvinorModule, prefDefaultsProvider));
        // The last link of the preference chain. Platform restrictions, the client context and
        // most later factories need it, so it comes before all of them.
        moboSharedPrefsProvider = DoubleCheck.provider(new MobolizeModule_ProvideMoboSharedPrefsFactory(
                melvinorModule, sharedPrefStoreProvider, prefDefaultsProvider, preferenceValidatorProvider));
        // Left unwrapped; wrapping happens in the next assignment, so injectors receive the
        // memoised ProxyStateListener rather than new implementation objects.
        platformRestrictionsImplProvider = new PlatformRestrictionsImpl_Factory(contextProvider, moboSharedPrefsProvider);
        platformRestrictionsProvider = DoubleCheck.provider(new MobolizeModule_ProvidePlatformRestrictionsFactory(
                melvinorModule, platformRestrictionsImplProvider));
        // A vpnModule binding. The client context config and the VPN cache services take it, and
        // the heads-up receiver and SecureWifiService also receive it.
        broadcastReceiverFactoryProvider = DoubleCheck.provider(
                new VpnManagerRegistryFactory(vpnModule));
        // Not memoised. It needs the platform restrictions and the receiver factory, which is why
        // those two are assigned before it.
        clientContextImplProvider = new VpnFrontConfigFactory(contextProvider, moboSharedPrefsProvider,
                platformRestrictionsProvider, broadcastReceiverFactoryProvider);
        // Bound through the VPN module. Data sources, object store, UI helper and many injection
        // targets depend on this single ClientInfo.
        clientContextProvider = DoubleCheck.provider(new VpnFrontProviderFactory(vpnModule,
                clientContextImplProvider));
        // Needs clientContextProvider, so it must follow the client context assignment.
        domainBlacklistDataSourceFactoryProvider = DoubleCheck.provider(
                new MobolizeModule_ProvideDomainBlacklistDataSourceFactoryFactory(melvinorModule, contextProvider,
                        clientContextProvider));
        storageHelperProvider = DoubleCheck.provider(new MobolizeModule_ProvideStorageHelperFactory(melvinorModule));
        // Needs the storage helper and the client context, both assigned before it.
        dataUsageDataSourceFactoryProvider = DoubleCheck.provider(
                new DataUsageDataSourceFactory(melvinorModule, contextProvider,
                        storageHelperProvider, moboSharedPrefsProvider, clientContextProvider));
        // Built on sharedPrefStoreProvider, the derived store, not on the raw one.
        objectStoreManagerProvider = DoubleCheck.provider(new ObjectStoreManagerFactory(
                melvinorModule, contextProvider, clientContextProvider, sharedPrefStoreProvider));
        // Uses InstanceHolder.INSTANCE, the single shared factory of a type with no dependencies,
        // so no provider field of its own is needed for the default time source.
        timeSourceProvider = DoubleCheck.provider(new DirectoryReaderFactory(melvinorModule,
                DefaultTimeSource_Factory.InstanceHolder.INSTANCE));
        cacheUsageDataSourceFactoryProvider = DoubleCheck.provider(
                new MobolizeModule_ProvideCacheUsageDataSourceFactoryFactory(melvinorModule, contextProvider,
                        clientContextProvider));
        // Needs both the time source and the cache-usage data source, so it follows them.
        cacheUsageProvider = DoubleCheck.provider(new CompositeHandlerFactory(melvinorModule,
                timeSourceProvider, cacheUsageDataSourceFactoryProvider));
        dataCompressionProxyManagerProvider = DoubleCheck.provider(
                new MobolizeModule_ProvideDataCompressionProxyManagerFactory(melvinorModule));
        // The engine context is built on the compression proxy manager, so the manager is assigned
        // first.
        cacheEngineContextProvider = DoubleCheck.provider(new MobolizeModule_ProvideCacheEngineContextFactory(
                melvinorModule, dataCompressionProxyManagerProvider));
        // Takes only the module. The connection details manager and the client controller use it
        // as dnsSettingsProvider.
        dnsSettingsProvider = DoubleCheck.provider(new MmcContextFactory(melvinorModule));
        // Takes the module and the Context. The bandwidth estimator, the optimization advisor, the
        // network change monitor and EventNotificationManagerProvider.uidResolver all use this
        // memoised AppIdResolver.
        networkMonitorProvider = DoubleCheck.provider(new AppUidResolverFactory(melvinorModule,
                contextProvider));
        // Unscoped. A new BandwidthManager is created whenever bitrateManagerProvider first
        // builds, and that happens once because the bitrate manager is memoised.
        bandwidthEstimatorProvider = new BandwidthManagerFactory(moboSharedPrefsProvider, networkMonitorProvider);
        // Memoised; the connection class manager, the shared-prefs listener, the proxy platform
        // and the VPN cache services read this one CacheService2.
        bitrateManagerProvider = DoubleCheck.provider(new MobolizeModule_ProvideBitrateManagerFactory(melvinorModule,
                eventBusProvider, moboSharedPrefsProvider, bandwidthEstimatorProvider));
        // Built on the bitrate manager, so a VPN cache service's connectionClassManager and
        // bitrateManager come from the same chain.
        connectionClassManagerProvider = DoubleCheck.provider(new ConnectionClassManagerFactory(
                melvinorModule, bitrateManagerProvider));
        dcpTestResultsProvider = DoubleCheck.provider(new MobolizeModule_ProvideDcpTestResultsFactory(melvinorModule));
        // Takes the data-usage source and the preferences. The optimization advisor, the client
        // controller and the proxy platform use it.
        dataUsageMonitorProvider = DoubleCheck.provider(new MobolizeModule_ProvideDataUsageMonitorFactory(
                melvinorModule, dataUsageDataSourceFactoryProvider, moboSharedPrefsProvider));
        // Unwrapped, so a factory that calls get() on it again receives a new DataOptimizer each
        // time from DataOptimizerFactory.
        optimizationAdvisorProvider = new DataOptimizerFactory(moboSharedPrefsProvider, networkMonitorProvider,
                dataUsageMonitorProvider);
        // Takes five providers built above, including the unwrapped advisor. It must come after
        // cacheEngineContextProvider and before every controller that needs the effective level.
        effectiveOptimizationLevelProvider = DoubleCheck.provider(
                new MobolizeModule_ProvideEffectiveOptimizationLevelFactory(melvinorModule, eventBusProvider,
                        optimizationAdvisorProvider, dataCompressionProxyManagerProvider, cacheEngineContextProvider,
                        moboSharedPrefsProvider));
        // The reporter, the SSID preferences and the manual protection manager form a chain; each
        // takes the provider assigned before it.
        dataUsageReporterProvider = DoubleCheck.provider(new MobolizeModule_ProvideDataUsageReporterFactory(
                melvinorModule, dataUsageDataSourceFactoryProvider));
        // Needs the data usage reporter built just above; the manual mode controller and the
        // compression controller take this AgentSettingsStore.
        ssidPreferencesProvider = DoubleCheck.provider(new SsidPreferencesFactory(melvinorModule,
                contextProvider, dataUsageReporterProvider, moboSharedPrefsProvider));
        // The ManagedModeController that manualProtectionManager() returns and the secure wifi
        // activity receives.
        manualProtectionManagerProvider = DoubleCheck.provider(
                new ManagerFactory(melvinorModule, moboSharedPrefsProvider,
                        ssidPreferencesProvider));
        // Eight providers, all assigned above. Because the result is memoised here, the
        // notification state wrapper and the compression probe see one DataCompressionController.
        dcpNotificationStateImplProvider = DoubleCheck.provider(new DataCompressionControllerFactory(contextProvider,
                dcpTestResultsProvider, moboSharedPrefsProvider, cacheEngineContextProvider,
                dataCompressionProxyManagerProvider, effectiveOptimizationLevelProvider,
                manualProtectionManagerProvider, ssidPreferencesProvider));
        // The DataCompressionListener that dcpNotificationState() returns and many services
        // receive; it wraps the controller built just above.
        dcpNotificationStateProvider = DoubleCheck.provider(new DataCompressionNotificationFactory(
                melvinorModule, dcpNotificationStateImplProvider));
        // Unwrapped; the next assignment wraps it, so injectors and factories get one
        // ProxyControlBase through uiHelperProvider.
        uiHelperImplProvider = new UiHelperImpl_Factory(contextProvider, moboSharedPrefsProvider, clientContextProvider);
        // The ProxyControlBase behind uiHelper(), getProxyControl() and most uiHelper fields in
        // the injectors.
        uiHelperProvider = DoubleCheck.provider(new NetworkStatusFactory(melvinorModule,
                uiHelperImplProvider));
        // Ten dependencies, among them uiHelperProvider and dcpNotificationStateProvider, which is
        // why those two are assigned before it.
        connectionDetailsManagerImplProvider = new ConnectionManagerFactory(contextProvider,
                cacheEngineContextProvider, dnsSettingsProvider, moboSharedPrefsProvider, connectionClassManagerProvider,
                dcpNotificationStateProvider, effectiveOptimizationLevelProvider, dataCompressionProxyManagerProvider,
                uiHelperProvider, eventBusProvider);
        // Adds the data usage reporter and the SSID preferences on top of the unwrapped
        // implementation, and memoises the result.
        connectionDetailsManagerProvider = DoubleCheck.provider(
                new MobolizeModule_ProvideConnectionDetailsManagerFactory(melvinorModule,
                        connectionDetailsManagerImplProvider, dataUsageReporterProvider, ssidPreferencesProvider));
        // Starts a chain: the event notification manager, then the telephony notifier, then the
        // telephony manager, each taking the one before.
        eventNotificationManagerProvider = DoubleCheck.provider(
                new MobolizeModule_ProvideEventNotificationManagerFactory(melvinorModule, moboSharedPrefsProvider));
        telephonyNotifierProvider = DoubleCheck.provider(new MobolizeModule_ProvideTelephonyNotifierFactory(
                melvinorModule, contextProvider, eventNotificationManagerProvider));
        // A vpnModule binding. The store client, the product manager factory and the client
        // controller take this SettingsReader, so it must precede them.
        telephonyManagerProvider = DoubleCheck.provider(new ProvideTelephonyFactory(vpnModule,
                contextProvider, moboSharedPrefsProvider, telephonyNotifierProvider));
        // Memoised HostVerifier shared by dnsConfiguration(), the two API clients and the auth
        // manager.
        protocolSerializerProvider = DoubleCheck.provider(
                new DefaultServiceFactory(melvinorModule));
        // Deliberately not wrapped in DoubleCheck. Every get() yields a new MmcClient. The
        // store client holds whichever one it received when it was first built.
        dnsConfigurationProvider = new ProxyConfigFactory(melvinorModule,
                protocolSerializerProvider);
        // Memoised, so the store client keeps the single MmcClient it got at creation.
        // Later configurations built elsewhere do not reach it.
        storeClientProvider = DoubleCheck.provider(new ProvideConfigFactory(vpnModule, contextProvider,
                telephonyManagerProvider, moboSharedPrefsProvider, dnsConfigurationProvider));
        // Takes the store client built just above, along with the platform restrictions and the
        // defaults.
        productManagerFactoryProvider = DoubleCheck.provider(new ProvideSessionFactory(
                vpnModule, contextProvider, clientContextProvider, dataUsageDataSourceFactoryProvider,
                moboSharedPrefsProvider, telephonyManagerProvider, platformRestrictionsProvider, storeClientProvider,
                prefDefaultsProvider));
        // Memoised parser; the client state, apiClient and authApiClient take the same one.
        parserApiProvider = DoubleCheck.provider(new ParserApiFactory(melvinorModule));
        dnsStatisticsManagerProvider = DoubleCheck.provider(new MobolizeModule_ProvideDnsStatisticsManagerFactory(
                melvinorModule, moboSharedPrefsProvider));
        managedConfigurationProvider = DoubleCheck.provider(
                new SettingsHandlerFactory(melvinorModule));
        // Six providers, among them uiHelperProvider and dnsStatisticsManagerProvider, so both
        // come first. Injectors hand out this SpsAuthApi as spsClientState, casClientState and
        // deepLinkHandler.
        clientStateProvider = DoubleCheck.provider(new ParserServiceFactory(melvinorModule,
                moboSharedPrefsProvider, clientContextProvider, parserApiProvider, dnsStatisticsManagerProvider,
                managedConfigurationProvider, uiHelperProvider));
        // The builder API, the JSON parser, the validator and the message factory must all exist
        // before the two API clients below, which take them.
        builderApiProvider = DoubleCheck.provider(new MobolizeModule_ProvideBuilderApiFactory(melvinorModule));
        jsonParserProvider = DoubleCheck.provider(new MobolizeModule_ProvideJsonParserFactory(melvinorModule));
        // Built on the JSON parser and the preferences; the auth manager and the protection
        // controller also take it.
        validatorProvider = DoubleCheck.provider(new ValidatorFactory(melvinorModule,
                jsonParserProvider, moboSharedPrefsProvider));
        protocolMessageFactoryProvider = DoubleCheck.provider(
                new DefaultBuilderFactory(melvinorModule));
        // apiClient and authApiClient take the same five inputs in the same order, so both clients
        // share one builder, parser, validator, serializer and message factory.
        apiClientProvider = DoubleCheck.provider(new ValidatorServiceFactory(melvinorModule,
                builderApiProvider, parserApiProvider, validatorProvider, protocolSerializerProvider,
                protocolMessageFactoryProvider));
        // The subscription repository, then the subscription manager, then the feature manager:
        // each needs the one before it.
        subscriptionRepositoryProvider = DoubleCheck.provider(new MobolizeModule_ProvideSubscriptionRepositoryFactory(
                melvinorModule, clientStateProvider, apiClientProvider, moboSharedPrefsProvider));
        subscriptionManagerProvider = DoubleCheck.provider(new MobolizeModule_ProvideSubscriptionManagerFactory(
                melvinorModule, subscriptionRepositoryProvider));
        // The feature manager takes both the raw prefStoreProvider and moboSharedPrefsProvider, so
        // it sees both preference stores.
        featureManagerProvider = DoubleCheck.provider(new MobolizeModule_ProvideFeatureManagerFactory(melvinorModule,
                contextProvider, moboSharedPrefsProvider, eventBusProvider, prefStoreProvider, prefDefaultsProvider,
                subscriptionManagerProvider, effectiveOptimizationLevelProvider));
        // Unwrapped, and it needs featureManagerProvider, so it must follow the feature manager.
        proxyServiceManagerImplProvider = new CacheEngineProxyFactory(contextProvider,
                cacheEngineContextProvider, moboSharedPrefsProvider, dataCompressionProxyManagerProvider,
                effectiveOptimizationLevelProvider, dcpTestResultsProvider, ssidPreferencesProvider,
                manualProtectionManagerProvider, featureManagerProvider);
        proxyServiceManagerProvider = DoubleCheck.provider(new MobolizeModule_ProvideProxyServiceManagerFactory(
                melvinorModule, proxyServiceManagerImplProvider));
        // Built on the event notification manager and the UI helper; serviceManagerState takes it
        // as the foreground notifier.
        foregroundNotifierProvider = DoubleCheck.provider(new SimRestrictionNotifierFactory(
                melvinorModule, contextProvider, moboSharedPrefsProvider, eventNotificationManagerProvider,
                uiHelperProvider));
        // The ClientAuthSource the compression launcher, the probe, the client controller and the
        // VPN cache services share.
        authenticationPreferenceProvider = DoubleCheck.provider(
                new AuthStoreFactory(melvinorModule, contextProvider,
                        moboSharedPrefsProvider, jsonParserProvider));
        // Needs authenticationPreferenceProvider, which is assigned just above.
        dcpLauncherProvider = DoubleCheck.provider(new ProxyManagerFactory(melvinorModule,
                cacheEngineContextProvider, moboSharedPrefsProvider, dataCompressionProxyManagerProvider,
                effectiveOptimizationLevelProvider, ssidPreferencesProvider, dcpTestResultsProvider,
                dcpNotificationStateProvider, authenticationPreferenceProvider));
        // The AbstractCacheListener that VPN cache services receive as mITMState and
        // MITMWarningActivity receives as vpnSettings; they share one instance.
        mitmStateProvider = DoubleCheck.provider(new ContextHandlerFactory(melvinorModule,
                contextProvider, ssidPreferencesProvider));
        // Takes only the module; the path manager and the VPN cache services share this
        // StatusReporter.
        statHandlerProvider = DoubleCheck.provider(new ProbeFactory(melvinorModule));
        // Thirteen providers, so the statistics handler, the DNS statistics manager and the
        // feature manager must precede it. Memoising here means getRedirectTracker() returns this
        // same PathManager.
        pathManagerImplProvider = DoubleCheck.provider(new PathManagerImpl_Factory(contextProvider, moboSharedPrefsProvider,
                uiHelperProvider, eventBusProvider, connectionDetailsManagerProvider, cacheEngineContextProvider,
                effectiveOptimizationLevelProvider, clientContextProvider, ssidPreferencesProvider,
                platformRestrictionsProvider, statHandlerProvider, dnsStatisticsManagerProvider, featureManagerProvider));
        // The ConnectionController injectors receive as pathManager, lanriLixState,
        // doubleTapController and others.
        pathManagerProvider = DoubleCheck.provider(new StatusProviderFactory(melvinorModule,
                pathManagerImplProvider));
        // The notification helper, the problem report helper and the trial utilities come before
        // the trial utilities factory, which takes both helpers plus the object store manager.
        notificationHelperProvider = DoubleCheck.provider(new CacheStoreFactory(
                melvinorModule, clientContextProvider, moboSharedPrefsProvider));
        problemReportHelperProvider = DoubleCheck.provider(new MobolizeModule_ProvideProblemReportHelperFactory(
                melvinorModule, contextProvider));
        trialUtilsProvider = DoubleCheck.provider(new DataProviderFactory(melvinorModule,
                moboSharedPrefsProvider, notificationHelperProvider, objectStoreManagerProvider,
                problemReportHelperProvider));
        // Same five inputs as apiClientProvider; only the factory differs.
        authApiClientProvider = DoubleCheck.provider(new AkamaiApiFactory(melvinorModule,
                builderApiProvider, parserApiProvider, validatorProvider, protocolSerializerProvider,
                protocolMessageFactoryProvider));
        // Fourteen providers, including connectionDetailsManagerProvider and
        // subscriptionManagerProvider, so both must be assigned first. authManager() and
        // getStateHelper() return this ProxyService.
        authManagerProvider = DoubleCheck.provider(new MobolizeModule_ProvideAuthManagerFactory(melvinorModule,
                moboSharedPrefsProvider, apiClientProvider, authApiClientProvider, clientStateProvider,
                eventBusProvider, uiHelperProvider, validatorProvider, clientContextProvider,
                subscriptionManagerProvider, protocolSerializerProvider, contextProvider,
                protocolMessageFactoryProvider, connectionDetailsManagerProvider));
        // Needs the auth manager just built, plus the feature manager, the validator and the
        // connection details manager.
        protectionControllerProvider = DoubleCheck.provider(new ApiClientFactory2(
                melvinorModule, featureManagerProvider, validatorProvider, authManagerProvider, clientStateProvider,
                connectionDetailsManagerProvider, subscriptionManagerProvider, moboSharedPrefsProvider));
        // Wraps the protection controller; the setup wizard and ManagedConfigIntentService receive
        // this listener.
        protectionStatusChangeListenerProvider = DoubleCheck.provider(
                new AgentSettingsListenerFactory(melvinorModule,
                        protectionControllerProvider));
        // The largest vpnModule binding, with twenty-four providers;
        // protectionStatusChangeListenerProvider is the last of them, which fixes this assignment
        // after it.
        serviceManagerStateProvider = DoubleCheck.provider(new ProvideMainModelFactory(vpnModule,
                contextProvider, proxyServiceManagerProvider, moboSharedPrefsProvider, ssidPreferencesProvider,
                connectionDetailsManagerProvider, cacheEngineContextProvider, effectiveOptimizationLevelProvider,
                clientContextProvider, dataUsageDataSourceFactoryProvider, telephonyManagerProvider,
                foregroundNotifierProvider, dcpNotificationStateProvider, eventBusProvider, dcpLauncherProvider,
                mitmStateProvider, pathManagerProvider, featureManagerProvider, manualProtectionManagerProvider,
                trialUtilsProvider, uiHelperProvider, authManagerProvider, subscriptionManagerProvider,
                protectionControllerProvider, protectionStatusChangeListenerProvider));
        // Takes only the module; the shared-prefs listener implementation and the proxy platform
        // use it.
        timerFactoryProvider = DoubleCheck.provider(new MobolizeModule_ProvideTimerFactoryFactory(melvinorModule));
        // Unwrapped, with twenty providers, including serviceManagerStateProvider and
        // pathManagerProvider, so it must follow both.
        moboSharedPrefsListenerImplProvider = new ServiceBundleFactory(contextProvider,
                moboSharedPrefsProvider, sharedPrefStoreProvider, cacheEngineContextProvider,
                dataCompressionProxyManagerProvider, dataUsageDataSourceFactoryProvider, bitrateManagerProvider,
                dcpNotificationStateProvider, effectiveOptimizationLevelProvider, serviceManagerStateProvider,
                pathManagerProvider, dcpLauncherProvider, timerFactoryProvider, cacheUsageProvider,
                featureManagerProvider, uiHelperProvider, clientContextProvider, ssidPreferencesProvider,
                platformRestrictionsProvider, subscriptionManagerProvider);
        // Memoises the listener over the event bus and the unwrapped implementation;
        // SoftwareUpdateManager, SimpleWelviZaActivity and SecureWifiSettings receive this one
        // ProxyDiscoveryTarget.
        moboSharedPrefsListenerProvider = DoubleCheck.provider(new MobolizeModule_ProvideMoboSharedPrefsListenerFactory(
                melvinorModule, eventBusProvider, moboSharedPrefsListenerImplProvider));
        // A vpnModule binding; the software update controller and the client controller take it.
        dnsResolverFactoryProvider = DoubleCheck.provider(new ProvideDefaultFactory(vpnModule));
        // The uploader comes before the submitter, which takes it. The submitter is the
        // ProblemReportSender many screens receive.
        problemReportUploaderProvider = DoubleCheck.provider(new MobolizeModule_ProvideProblemReportUploaderFactory(
                melvinorModule, uiHelperProvider, jsonParserProvider));
        problemReporterSubmitterProvider = DoubleCheck.provider(
                new MobolizeModule_ProvideProblemReporterSubmitterFactory(melvinorModule,
                        problemReportUploaderProvider));
        // Unwrapped; it needs the shared-prefs listener and the report submitter, both assigned
        // above.
        softwareUpdateControllerImplProvider = new SoftwareUpdateControllerImpl_Factory(contextProvider,
                moboSharedPrefsProvider, objectStoreManagerProvider, connectionDetailsManagerProvider,
                telephonyManagerProvider, clientContextProvider, moboSharedPrefsListenerProvider, jsonParserProvider,
                dnsResolverFactoryProvider, problemReportHelperProvider, problemReporterSubmitterProvider);
        softwareUpdateControllerProvider = DoubleCheck.provider(
                new MobolizeModule_ProvideSoftwareUpdateControllerFactory(melvinorModule,
                        softwareUpdateControllerImplProvider));
        // Built on the blacklist data source and the preferences; VPN cache services and
        // DomainBlacklistDialogActivity share this BlacklistStore.
        domainBlacklistProvider = DoubleCheck.provider(new MobolizeModule_ProvideDomainBlacklistFactory(melvinorModule,
                domainBlacklistDataSourceFactoryProvider, moboSharedPrefsProvider));
        // Fully qualified, because the imported app.di BlacklistUpdaterFactory used in the next
        // assignment already holds the simple name.
        domainBlacklistUpdaterImplProvider = new app.blacklist.BlacklistUpdaterFactory(timeSourceProvider,
                domainBlacklistProvider, moboSharedPrefsProvider);
        // The memoised ScanListener, built on the unwrapped updater above; the client controller
        // takes it.
        domainBlacklistUpdaterProvider = DoubleCheck.provider(new BlacklistUpdaterFactory(
                melvinorModule, domainBlacklistUpdaterImplProvider));
        // The DNS cache comes before the DNS proxy, which takes it along with the storage helper.
        dnsCacheProvider = DoubleCheck.provider(new MobolizeModule_ProvideDnsCacheFactory(melvinorModule,
                moboSharedPrefsProvider));
        dnsProxyProvider = DoubleCheck.provider(new MobolizeModule_ProvideDnsProxyFactory(melvinorModule,
                storageHelperProvider, dnsCacheProvider, moboSharedPrefsProvider));
        // Thirty-seven providers, the widest factory here; the software update controller, the
        // blacklist updater and the DNS proxy all feed it, which fixes its place. It is handed the
        // unwrapped dnsConfigurationProvider itself, so any get() it makes there reaches
        // ProxyConfigFactory.
        clientControllerImplProvider = new ClientControllerImpl_Factory(contextProvider, cacheEngineContextProvider,
                dnsSettingsProvider, clientContextProvider, moboSharedPrefsProvider, moboSharedPrefsListenerProvider,
                objectStoreManagerProvider, telephonyManagerProvider, dataUsageDataSourceFactoryProvider,
                cacheUsageDataSourceFactoryProvider, dcpNotificationStateProvider, connectionDetailsManagerProvider,
                domainBlacklistProvider, domainBlacklistDataSourceFactoryProvider, eventBusProvider,
                softwareUpdateControllerProvider, domainBlacklistUpdaterProvider, jsonParserProvider,
                effectiveOptimizationLevelProvider, dataUsageMonitorProvider, dnsConfigurationProvider,
                dnsProxyProvider, dnsCacheProvider, uiHelperProvider, mitmStateProvider, cacheUsageProvider,
                dnsResolverFactoryProvider, problemReportHelperProvider, featureManagerProvider, trialUtilsProvider,
                authenticationPreferenceProvider, serviceManagerStateProvider, dataUsageReporterProvider,
                subscriptionManagerProvider, dnsStatisticsManagerProvider, clientStateProvider,
                problemReporterSubmitterProvider);
        // The NetworkController that clientController() returns and VPN cache services receive.
        clientControllerProvider = DoubleCheck.provider(new ClientControllerFactory(
                melvinorModule, clientControllerImplProvider));
        eventFilterProvider = DoubleCheck.provider(new MobolizeModule_ProvideEventFilterFactory(melvinorModule,
                moboSharedPrefsProvider));
        gpsLocationProvider = DoubleCheck.provider(new MobolizeModule_ProvideGpsLocationFactory(melvinorModule,
                contextProvider));
        // Unwrapped; the next assignment takes it.
        procStatsReaderProvider = new ProcStatsReader_Factory(contextProvider);
        // Memoised over the unwrapped stats reader. VPN cache services, the debug activity, the
        // support request screen and the debug settings fragment share this ProcNetUidResolver.
        procReaderProvider = DoubleCheck.provider(new MobolizeModule_ProvideProcReaderFactory(melvinorModule,
                eventBusProvider, moboSharedPrefsProvider, procStatsReaderProvider));
        // The SharedPreferences must exist before the change listener, which is built on it
        // together with the raw store, the defaults and the event bus.
        sharedPreferencesProvider = DoubleCheck.provider(
                new MobolizeModule_ProvideSharedPreferencesFactory(melvinorModule));
        // Memoised, so code that registers the listener through either accessor and later
        // unregisters it passes the same instance, as Android's unregister call requires.
        sharedPreferenceChangeListenerProvider = DoubleCheck.provider(
                new PreferenceListenerFactory(melvinorModule,
                        sharedPreferencesProvider, prefStoreProvider, prefDefaultsProvider, eventBusProvider));
        // The event formatter, registry and log all feed the response event handler factory below,
        // so they come first.
        eventFormatterProvider = DoubleCheck.provider(new MobolizeModule_ProvideEventFormatterFactory(melvinorModule,
                contextProvider));
        eventRegistryProvider = DoubleCheck.provider(new MobolizeModule_ProvideEventRegistryFactory(melvinorModule));
        eventLogProvider = DoubleCheck.provider(new MobolizeModule_ProvideEventLogFactory(melvinorModule));
        // Needs clientControllerProvider, so it must follow the client controller.
        responseEventHandlerFactoryProvider = DoubleCheck.provider(
                new ResponseHandlerFactory(melvinorModule,
                        eventNotificationManagerProvider, eventFilterProvider, eventFormatterProvider,
                        eventRegistryProvider, eventLogProvider, clientControllerProvider, clientContextProvider));
        // Takes the compression controller implementation, not the notification wrapper, and both
        // are memoised, so the probe and dcpNotificationStateProvider's factory share one
        // controller.
        dcpProbeProvider = DoubleCheck.provider(new MobolizeModule_ProvideDcpProbeFactory(melvinorModule,
                cacheEngineContextProvider, moboSharedPrefsProvider, dcpTestResultsProvider,
                dcpNotificationStateImplProvider, dataCompressionProxyManagerProvider,
                effectiveOptimizationLevelProvider, ssidPreferencesProvider, authenticationPreferenceProvider));
        // Built on networkMonitorProvider and the event bus; the proxy platform takes it.
        networkChangeMonitorProvider = DoubleCheck.provider(new RestrictNetworkManagerFactory(
                melvinorModule, contextProvider, moboSharedPrefsProvider, networkMonitorProvider, eventBusProvider));
        // Needs the probe and the network change monitor built just above, and the client
        // controller; it is assigned after all three.
        proxyPlatformProvider = DoubleCheck.provider(new MobolizeModule_ProvideProxyPlatformFactory(melvinorModule,
                contextProvider, clientControllerProvider, cacheEngineContextProvider,
                dataCompressionProxyManagerProvider, connectionDetailsManagerProvider, bitrateManagerProvider,
                connectionClassManagerProvider, procReaderProvider, proxyServiceManagerProvider,
                serviceManagerStateProvider, moboSharedPrefsProvider, dataUsageDataSourceFactoryProvider,
                dcpProbeProvider, dcpLauncherProvider, dcpTestResultsProvider, dcpNotificationStateProvider,
                telephonyManagerProvider, effectiveOptimizationLevelProvider, networkChangeMonitorProvider,
                dataUsageMonitorProvider, timerFactoryProvider, ssidPreferencesProvider, authManagerProvider,
                eventBusProvider, uiHelperProvider));
        // The same ActivityUpdates that ConnectionMonitorActivity receives as connectionTracker.
        connectionMonitorProvider = DoubleCheck.provider(new MobolizeModule_ProvideConnectionMonitorFactory(
                melvinorModule, contextProvider));
        startServiceWaitLockProvider = DoubleCheck.provider(
                new ApiClientFactory(melvinorModule));
        // A second SharedPreferences binding, derived from the preferences manager rather than
        // taken from the module like sharedPreferencesProvider.
        managedSharedPreferencesProvider = DoubleCheck.provider(
                new MobolizeModule_ProvideManagedSharedPreferencesFactory(melvinorModule, preferencesManagerProvider));
        // Built on the raw store; prefsMigration() returns this CacheEngineSettings.
        prefsMigrationProvider = DoubleCheck.provider(new SettingsFactory(melvinorModule,
                prefStoreProvider));
        // Uses the shared DefaultVpnController factory instance, so no provider field is needed
        // for the controller implementation itself.
        vpnControllerProvider = DoubleCheck.provider(new MobolizeModule_ProvideVpnControllerFactory(melvinorModule,
                DefaultVpnController_Factory.InstanceHolder.INSTANCE));
        // Unwrapped, and built on the memoised VpnController. The activation handler wrapping it
        // therefore works against the same controller that VpnServiceManager receives as
        // vpnAccessHelper.
        activationHandlerImplProvider = new ActivationHandlerImpl_Factory(vpnControllerProvider, jsonParserProvider,
                moboSharedPrefsProvider);
        activationHandlerProvider = DoubleCheck.provider(new ActivationHandlerFactory(
                melvinorModule, activationHandlerImplProvider));
        // A vpnModule binding injected as analytics, screenTracker and analyticsTracker; one
        // instance serves all of them.
        secureWifiNotifierProvider = DoubleCheck.provider(new ProvideStatusFactory(vpnModule));
        // Needs the protection controller, the client state and the auth manager, all assigned
        // above. Feature cards receive it as featureSupport.
        uiStatusProvider = DoubleCheck.provider(new MobolizeModule_ProvideUiStatusFactory(melvinorModule,
                moboSharedPrefsProvider, featureManagerProvider, uiHelperProvider, protectionControllerProvider,
                clientStateProvider, authManagerProvider));
        // Needs pathManagerProvider and connectionDetailsManagerProvider; VPN cache services
        // receive this Dns64Listener2.
        dns64ManagerProvider = DoubleCheck.provider(new ProvideEngineFactory(vpnModule,
                contextProvider, pathManagerProvider, moboSharedPrefsProvider, connectionDetailsManagerProvider));
        // Last, because it wraps protectionControllerProvider.
        protectionStatusProvider = DoubleCheck.provider(new ProxyFactory(
                melvinorModule, protectionControllerProvider));
    }

    /**
     * Writes uiHelper twice: once through a cast to BaseActivity and once through the wizard's own
     * type. Java resolves a field by its static type, so if VpnSetupWizardActivity declares its
     * own uiHelper, that field hides the base one and only the cast reaches the base field; both
     * writes receive the same memoised ProxyControlBase.
     */
    @Override
    public void injectSetupWizard(VpnSetupWizardActivity activity) {
        ((BaseActivity) activity).uiHelper = uiHelperProvider.get();
        activity.moboSharedPrefs = moboSharedPrefsProvider.get();
        activity.eventBus = eventBusProvider.get();
        activity.serviceManagerState = serviceManagerStateProvider.get();
        activity.featureManager = featureManagerProvider.get();
        activity.clientContext = clientContextProvider.get();
        activity.authManager = authManagerProvider.get();
        // The SpsAuthApi from clientStateProvider; the main activity holds the same instance as
        // casClientState.
        activity.spsClientState = clientStateProvider.get();
        activity.uiHelper = uiHelperProvider.get();
        activity.managedConfiguration = managedConfigurationProvider.get();
        // The same listener that ManagedConfigIntentService receives as authRegistry and that
        // getRedirectListener() returns.
        activity.protectionStatusChangeListener = protectionStatusChangeListenerProvider.get();
    }

    /**
     * Fills a single field, and it holds the same PreferencesApi that every other injector hands
     * out.
     */
    @Override
    public void inject(app.activity.ActivityUpdates monitor) {
        monitor.settings = moboSharedPrefsProvider.get();
    }

    /**
     * This SettingsActivity is the imported misc one. The main settings screen with the same
     * simple name is injected by injectMainSettingsActivity, where it is fully qualified.
     */
    @Override
    public void injectSettingsActivity(SettingsActivity activity) {
        activity.uiHelper = uiHelperProvider.get();
    }

    /**
     * Returns the memoised ManualModeController, which is also what SimpleSecureWifiActivity
     * receives.
     */
    public ManualModeController manualProtectionManager() {
        return manualProtectionManagerProvider.get();
    }

    /**
     * Go by the right-hand sides: deepLinkHandler receives the ProblemReportBackend,
     * sessionManager the ProblemReportSender, and analytics the SessionManager.
     */
    @Override
    public void injectHelpActivity(HelpActivity activity) {
        activity.settingsStore = moboSharedPrefsProvider.get();
        activity.analytics = objectStoreManagerProvider.get();
        activity.deepLinkHandler = problemReportHelperProvider.get();
        activity.sessionManager = problemReporterSubmitterProvider.get();
        ProxyControlBase uiHelper = uiHelperProvider.get();
    }

    /**
     * Fills five fields of SecureWifiFragment. navigationHelper holds the PreferencesApi and
     * sessionRepository the blacklist data source, so these names do not describe what they hold.
     */
    @Override
    public void injectDataSaverReceiver(SecureWifiFragment fragment) {
        ProxyControlBase uiHelper = uiHelperProvider.get();
        ProxyController featureManager = featureManagerProvider.get();
        fragment.navigationHelper = moboSharedPrefsProvider.get();
        fragment.wifiRepository = dataUsageDataSourceFactoryProvider.get();
        fragment.connectionRepository = objectStoreManagerProvider.get();
        fragment.statusProvider = cacheUsageProvider.get();
        fragment.sessionRepository = domainBlacklistDataSourceFactoryProvider.get();
        ConnectionDetailsManager connectionDetailsManager = connectionDetailsManagerProvider.get();
    }

    /**
     * connJob and injectedConnJob both get the same memoised PreferencesApi.
     */
    @Override
    public void injectProxyManager(ProxyManager manager) {
        manager.connJob = moboSharedPrefsProvider.get();
        manager.injectedConnJob = moboSharedPrefsProvider.get();
    }

    /**
     * Builds a new CacheStatsReport on each injection rather than taking a memoised one, so each
     * DebugActivity gets its own report over the shared DAOs, session, preferences and cache
     * backend.
     */
    @Override
    public void injectDebugActivity(DebugActivity activity) {
        DaoProvider dataUsageDataSourceFactory = dataUsageDataSourceFactoryProvider.get();
        SessionProvider domainBlacklistDataSourceFactory = domainBlacklistDataSourceFactoryProvider.get();
        SessionManager objectStoreManager = objectStoreManagerProvider.get();
        ProcNetUidResolver procReader = procReaderProvider.get();
        PreferencesApi moboSharedPrefs = moboSharedPrefsProvider.get();
        CacheBackend cacheUsage = cacheUsageProvider.get();
        // Both start as null, so the report can still be built when the object store throws.
        AccountManager accountManager = null;
        PreferencesManager preferencesManager = null;
        // If getAccountManager throws, neither manager is set and both reach the report as null.
        // If only getPreferencesManager throws, accountManager keeps its value and
        // preferencesManager stays null; for example, the report is then built with null in the
        // preferences-manager slot and a real account manager next to it.
        try {
            accountManager = objectStoreManager.getAccountManager();
            preferencesManager = objectStoreManager.getPreferencesManager();
        } catch (IllegalStateException e) {
            // the report is built without the account details
        }
        // Argument order: header, file, body, account and cookie DAOs, then the blacklist session,
        // then the request DAO, then the preferences and account managers, time source,
        // preferences API, the activity itself and the cache backend. injectDataSaverSettings
        // passes contextProvider.get() in the place where this passes the activity.
        activity.statsManager = new CacheStatsReport(dataUsageDataSourceFactory.getHeaderDao(),
                dataUsageDataSourceFactory.getFileDao(), dataUsageDataSourceFactory.getBodyDao(),
                dataUsageDataSourceFactory.getAccountDao(), dataUsageDataSourceFactory.getCookieDao(),
                domainBlacklistDataSourceFactory.getSession(), dataUsageDataSourceFactory.getRequestDao(),
                preferencesManager, accountManager, timeSourceProvider.get(), moboSharedPrefs, activity, cacheUsage);
        // proxyService receives the ProcNetUidResolver, the same one VPN cache services hold as
        // procReader.
        activity.proxyService = procReader;
    }

    /**
     * The same twelve fields, in the same order, as injectBaseActivity; a field added to the base
     * list has to be added here too.
     */
    @Override
    public void injectSafeWebActivity(SimpleSafeWebActivity activity) {
        activity.moboSharedPrefs = moboSharedPrefsProvider.get();
        activity.eventBus = eventBusProvider.get();
        activity.dataUsageDataSourceFactory = dataUsageDataSourceFactoryProvider.get();
        activity.domainBlacklistDataSourceFactory = domainBlacklistDataSourceFactoryProvider.get();
        activity.objectStoreManager = objectStoreManagerProvider.get();
        activity.cacheUsage = cacheUsageProvider.get();
        activity.featureManager = featureManagerProvider.get();
        activity.jsonParser = jsonParserProvider.get();
        activity.clientContext = clientContextProvider.get();
        activity.serviceManagerState = serviceManagerStateProvider.get();
        activity.platformRestrictions = platformRestrictionsProvider.get();
        activity.uiHelper = uiHelperProvider.get();
    }

    /**
     * Only preferences and vpnManager are assigned to the service.
     */
    public void injectServiceManagerIntentService(ServiceManagerIntentService service) {
        ConnectionDetailsManager connectionDetailsManager = connectionDetailsManagerProvider.get();
        service.preferences = moboSharedPrefsProvider.get();
        NetworkController clientController = clientControllerProvider.get();
        CompressionProxyState cacheEngineContext = cacheEngineContextProvider.get();
        NetworkPolicy effectiveOptimizationLevel = effectiveOptimizationLevelProvider.get();
        ClientInfo clientContext = clientContextProvider.get();
        NetworkStateController serviceManagerState = serviceManagerStateProvider.get();
        ProxyStateListener platformRestrictions = platformRestrictionsProvider.get();
        // Takes a freshly built MmcClient from dnsConfiguration(), not a shared one. Each
        // injection of this service gets its own.
        service.vpnManager = dnsConfiguration();
        ConnectionController pathManager = pathManagerProvider.get();
    }

    /**
     * Fills forty-two fields. injectBaseService assigns the same forty-two in the same order for
     * BaseVpnCacheService, so the two have to be kept in step when a field changes.
     */
    @Override
    public void injectVpnCacheService(VpnCacheService service) {
        service.mITMState = mitmStateProvider.get();
        service.cacheEngineContext = cacheEngineContextProvider.get();
        service.procReader = procReaderProvider.get();
        service.bitrateManager = bitrateManagerProvider.get();
        service.connectionDetailsManager = connectionDetailsManagerProvider.get();
        service.connectionClassManager = connectionClassManagerProvider.get();
        service.proxyServiceManager = proxyServiceManagerProvider.get();
        service.moboSharedPrefs = moboSharedPrefsProvider.get();
        service.effectiveOptimizationLevel = effectiveOptimizationLevelProvider.get();
        service.domainBlacklist = domainBlacklistProvider.get();
        service.dataUsageFactory = dataUsageDataSourceFactoryProvider.get();
        service.eventBus = eventBusProvider.get();
        service.dcpTestResults = dcpTestResultsProvider.get();
        service.dcpNotificationState = dcpNotificationStateProvider.get();
        service.clientController = clientControllerProvider.get();
        service.telephonyManager = telephonyManagerProvider.get();
        service.dcpManager = dataCompressionProxyManagerProvider.get();
        service.ssidPrefs = ssidPreferencesProvider.get();
        service.serviceManagerState = serviceManagerStateProvider.get();
        service.pathManager = pathManagerProvider.get();
        // Memoised, and built on clientControllerProvider, so the service's
        // responseEventHandlerFactory and clientController come from one controller.
        service.responseEventHandlerFactory = responseEventHandlerFactoryProvider.get();
        service.proxyPlatform = proxyPlatformProvider.get();
        service.clientContext = clientContextProvider.get();
        // The WifiSessionListener wrapping the activation handler that was built on the memoised
        // VpnController.
        service.activationHandler = activationHandlerProvider.get();
        service.broadcastReceiverFactory = broadcastReceiverFactoryProvider.get();
        service.dcpLauncher = dcpLauncherProvider.get();
        service.platformRestrictions = platformRestrictionsProvider.get();
        // The same SyncState that StartServiceJob receives as serviceWaiter.
        service.startServiceWaitLock = startServiceWaitLockProvider.get();
        service.gpsLocation = gpsLocationProvider.get();
        service.uiHelper = uiHelperProvider.get();
        service.featureManager = featureManagerProvider.get();
        service.prHelper = problemReportHelperProvider.get();
        service.jsonParser = jsonParserProvider.get();
        service.statHandler = statHandlerProvider.get();
        service.authenticationPreference = authenticationPreferenceProvider.get();
        service.authManager = authManagerProvider.get();
        service.dns64Manager = dns64ManagerProvider.get();
        service.dnsStatisticsManager = dnsStatisticsManagerProvider.get();
        // protectionStatus and the protection controller that uiStatus and authManager were built
        // with share one underlying protection controller.
        service.protectionStatus = protectionStatusProvider.get();
        service.uiStatus = uiStatusProvider.get();
        service.problemReporterSubmitter = problemReporterSubmitterProvider.get();
        service.managedConfiguration = managedConfigurationProvider.get();
    }

    /**
     * The four card fields, filled the same way by injectProtectionStatusCard,
     * injectDataSaverStatusCard, injectSubscriptionStatusCard and injectSafeWebHandler.
     */
    public void injectWifiStatusCard(app.settings.feature2.FeatureSettingsFragment card) {
        card.brandingService = uiHelperProvider.get();
        card.settingsStore = moboSharedPrefsProvider.get();
        card.featureController = featureManagerProvider.get();
        // featureSupport holds the FeatureController from uiStatusProvider, the same object the
        // setup screens and VPN cache services receive as uiStatus.
        card.featureSupport = uiStatusProvider.get();
    }

    /**
     * Returns the memoised NetworkController; VPN cache services hold the same one.
     */
    public NetworkController clientController() {
        return clientControllerProvider.get();
    }

    /**
     * The base list of twelve fields. injectSafeWebActivity and injectDataSaverActivity copy it as
     * is, injectSecureWifiActivity adds three fields and injectLanriLixActivity adds pathManager.
     */
    @Override
    public void injectBaseActivity(SimpleBaseActivity activity) {
        activity.moboSharedPrefs = moboSharedPrefsProvider.get();
        activity.eventBus = eventBusProvider.get();
        activity.dataUsageDataSourceFactory = dataUsageDataSourceFactoryProvider.get();
        activity.domainBlacklistDataSourceFactory = domainBlacklistDataSourceFactoryProvider.get();
        activity.objectStoreManager = objectStoreManagerProvider.get();
        activity.cacheUsage = cacheUsageProvider.get();
        activity.featureManager = featureManagerProvider.get();
        activity.jsonParser = jsonParserProvider.get();
        activity.clientContext = clientContextProvider.get();
        activity.serviceManagerState = serviceManagerStateProvider.get();
        activity.platformRestrictions = platformRestrictionsProvider.get();
        activity.uiHelper = uiHelperProvider.get();
    }

    /**
     * One field, the shared SSID preferences store.
     */
    @Override
    public void injectCaptivePortalActivity(CaptivePortalHandlerActivity activity) {
        activity.ssidPreferences = ssidPreferencesProvider.get();
    }

    /**
     * Identical to injectWifiStatusCard.
     */
    public void injectProtectionStatusCard(app.settings.feature2.FeatureSettingsFragment card) {
        card.brandingService = uiHelperProvider.get();
        card.settingsStore = moboSharedPrefsProvider.get();
        card.featureController = featureManagerProvider.get();
        card.featureSupport = uiStatusProvider.get();
    }

    /**
     * Go by the right-hand sides: deviceInfo holds the UI helper, connectionHelper the event bus,
     * notificationHelper the service manager state, and iconResolver the client context.
     */
    @Override
    public void injectSecureWifiHandler(app.home.branding.HomeFragment fragment) {
        ProxyControlBase uiHelper = uiHelperProvider.get();
        fragment.globalConfig = featureManagerProvider.get();
        fragment.connectionMonitor = uiStatusProvider.get();
        fragment.coordinator = moboSharedPrefsProvider.get();
        fragment.featureStore = dataUsageDataSourceFactoryProvider.get();
        fragment.featureLoader = objectStoreManagerProvider.get();
        fragment.settingsProvider = cacheUsageProvider.get();
        fragment.statsReporter = domainBlacklistDataSourceFactoryProvider.get();
        fragment.userSession = connectionDetailsManagerProvider.get();
        fragment.iconResolver = clientContextProvider.get();
        fragment.trafficChecker = ssidPreferencesProvider.get();
        fragment.notificationHelper = serviceManagerStateProvider.get();
        fragment.connectionHelper = eventBusProvider.get();
        fragment.deviceInfo = uiHelperProvider.get();
    }

    /**
     * The memoised ProtectionStatus; getRedirectObserver() returns the same one.
     */
    public ProtectionStatus protectionController() {
        return protectionControllerProvider.get();
    }

    /**
     * Only eventBus is assigned to the receiver.
     */
    public void injectScreenReceiver(ScreenReceiver receiver) {
        ActivityUpdates connectionMonitor = connectionMonitorProvider.get();
        receiver.eventBus = eventBusProvider.get();
    }

    /**
     * The same body as injectSubscriptionHandler, which takes the same fragment type: only
     * statsRepository and settings are assigned.
     */
    public void injectDataUsageFragment(app.debug.stats.SavingsFragmentBase fragment) {
        SessionProvider domainBlacklistDataSourceFactory = domainBlacklistDataSourceFactoryProvider.get();
        fragment.statsRepository = dataUsageDataSourceFactoryProvider.get();
        SessionManager objectStoreManager = objectStoreManagerProvider.get();
        fragment.settings = moboSharedPrefsProvider.get();
        CacheBackend cacheUsage = cacheUsageProvider.get();
    }

    /**
     * The job and the VPN cache services share one SyncState, so serviceWaiter and
     * startServiceWaitLock refer to the same object.
     */
    @Override
    public void injectStartServiceJob(StartServiceJob job) {
        job.serviceWaiter = startServiceWaitLockProvider.get();
        job.foregroundHelper = platformRestrictionsProvider.get();
        job.serviceProvider = clientContextProvider.get();
    }

    /**
     * Go by the right-hand sides: wifiController holds the connection details manager,
     * connectionMonitor the engine context, notifier the platform restrictions and appConfig the
     * client context.
     */
    @Override
    public void injectWifiSessionListener(WifiSessionListenerIntentService service) {
        service.wifiController = connectionDetailsManagerProvider.get();
        service.connectionMonitor = cacheEngineContextProvider.get();
        service.notifier = platformRestrictionsProvider.get();
        service.appConfig = clientContextProvider.get();
    }

    /**
     * Returns the memoised DataCompressionListener that VPN cache services hold as
     * dcpNotificationState.
     */
    public DataCompressionListener dcpNotificationState() {
        return dcpNotificationStateProvider.get();
    }

    /**
     * subscriptionHelper holds the ProductManagerFactory and dialogFactory the feature manager.
     */
    @Override
    public void injectSubscriptionsActivity(SubscriptionsActivity activity) {
        activity.subscriptionHelper = productManagerFactoryProvider.get();
        activity.preferences = moboSharedPrefsProvider.get();
        activity.dialogFactory = featureManagerProvider.get();
        activity.activityResolver = clientContextProvider.get();
        activity.themeHelper = uiHelperProvider.get();
    }

    /**
     * Returns the same AgentSettingsStore as getAgentSettingsStore().
     */
    public AgentSettingsStore ssidPreferences() {
        return ssidPreferencesProvider.get();
    }

    /**
     * The same four fields, in the same order, as injectDataSaverPreference, which also fetches
     * the data usage reporter.
     */
    @Override
    public void injectDataSaverCallback(UsageChartFragment fragment) {
        fragment.daoProvider = dataUsageDataSourceFactoryProvider.get();
        fragment.preferences = moboSharedPrefsProvider.get();
        fragment.sessionManager = objectStoreManagerProvider.get();
        fragment.cacheBackend = cacheUsageProvider.get();
    }

    /**
     * Goes through the static member injectors of BaseProductIntentService;
     * injectSecureWifiService opens with the same three calls.
     */
    @Override
    public void injectBaseProductService(BaseProductIntentService service) {
        BaseProductIntentService_MembersInjector.injectMoboSharedPrefs(service, moboSharedPrefsProvider.get());
        BaseProductIntentService_MembersInjector.injectClientContext(service, clientContextProvider.get());
        BaseProductIntentService_MembersInjector.injectDataUsageDataSourceFactory(service,
                dataUsageDataSourceFactoryProvider.get());
    }

    /**
     * The statistics of the data saver's debug charts: the data usage DAOs, in the order the
     * data usage source factory hands them out, over the object store's account and preferences
     * managers.
     */
    @Override
    public void injectDataSaverSettings(app.debug.stats.StatisticsFragmentBase fragment) {
        // Unlike injectDebugActivity, nothing here catches IllegalStateException. If
        // getPreferencesManager or getAccountManager throws, injection stops and
        // fragment.statistics stays unset.
        DaoProvider dataUsageDataSourceFactory = dataUsageDataSourceFactoryProvider.get();
        SessionManager objectStoreManager = objectStoreManagerProvider.get();
        // A new SeriesUpdateListener per injection, with the same argument order as the debug
        // report. The place where the debug report passes the activity gets the application
        // Context from contextProvider here.
        fragment.statistics = new app.ordering.SeriesUpdateListener(dataUsageDataSourceFactory.getHeaderDao(),
                dataUsageDataSourceFactory.getFileDao(), dataUsageDataSourceFactory.getBodyDao(),
                dataUsageDataSourceFactory.getAccountDao(), dataUsageDataSourceFactory.getCookieDao(),
                domainBlacklistDataSourceFactoryProvider.get().getSession(), dataUsageDataSourceFactory.getRequestDao(),
                objectStoreManager.getPreferencesManager(), objectStoreManager.getAccountManager(),
                timeSourceProvider.get(), moboSharedPrefsProvider.get(), contextProvider.get(), cacheUsageProvider.get());
    }

    /**
     * Same body as injectDataUsageFragment: only statsRepository and settings are assigned.
     */
    @Override
    public void injectSubscriptionHandler(app.debug.stats.SavingsFragmentBase fragment) {
        SessionProvider domainBlacklistDataSourceFactory = domainBlacklistDataSourceFactoryProvider.get();
        fragment.statsRepository = dataUsageDataSourceFactoryProvider.get();
        SessionManager objectStoreManager = objectStoreManagerProvider.get();
        fragment.settings = moboSharedPrefsProvider.get();
        CacheBackend cacheUsage = cacheUsageProvider.get();
    }

    /**
     * The result is returned as a ReportSink, so ProxyServiceManager must be assignable to it;
     * getReportSink() returns the same instance.
     */
    public ReportSink proxyServiceManager() {
        return proxyServiceManagerProvider.get();
    }

    /**
     * The same twelve fields, in the same order, as injectBaseActivity.
     */
    @Override
    public void injectDataSaverActivity(SimpleDataSaverActivity activity) {
        activity.moboSharedPrefs = moboSharedPrefsProvider.get();
        activity.eventBus = eventBusProvider.get();
        activity.dataUsageDataSourceFactory = dataUsageDataSourceFactoryProvider.get();
        activity.domainBlacklistDataSourceFactory = domainBlacklistDataSourceFactoryProvider.get();
        activity.objectStoreManager = objectStoreManagerProvider.get();
        activity.cacheUsage = cacheUsageProvider.get();
        activity.featureManager = featureManagerProvider.get();
        activity.jsonParser = jsonParserProvider.get();
        activity.clientContext = clientContextProvider.get();
        activity.serviceManagerState = serviceManagerStateProvider.get();
        activity.platformRestrictions = platformRestrictionsProvider.get();
        activity.uiHelper = uiHelperProvider.get();
    }

    /**
     * The twelve fields of injectBaseActivity, plus the manual mode controller, the SSID
     * preferences and the engine context.
     */
    @Override
    public void injectSecureWifiActivity(SimpleSecureWifiActivity activity) {
        activity.moboSharedPrefs = moboSharedPrefsProvider.get();
        activity.eventBus = eventBusProvider.get();
        activity.dataUsageDataSourceFactory = dataUsageDataSourceFactoryProvider.get();
        activity.domainBlacklistDataSourceFactory = domainBlacklistDataSourceFactoryProvider.get();
        activity.objectStoreManager = objectStoreManagerProvider.get();
        activity.cacheUsage = cacheUsageProvider.get();
        activity.featureManager = featureManagerProvider.get();
        activity.jsonParser = jsonParserProvider.get();
        activity.clientContext = clientContextProvider.get();
        activity.serviceManagerState = serviceManagerStateProvider.get();
        activity.platformRestrictions = platformRestrictionsProvider.get();
        activity.uiHelper = uiHelperProvider.get();
        activity.manualProtectionManager = manualProtectionManagerProvider.get();
        activity.ssidPreferences = ssidPreferencesProvider.get();
        activity.cacheEngineContext = cacheEngineContextProvider.get();
    }

    /**
     * Go by the right-hand sides: wifiService holds the SSID preferences, dialogHelper the client
     * context, analytics the vpnModule event listener, and textFormatter the UI helper.
     */
    @Override
    public void injectUnsecuredWifiActivity(UnsecuredWifiNetworkActivity activity) {
        activity.wifiService = ssidPreferencesProvider.get();
        activity.dialogHelper = clientContextProvider.get();
        activity.securityController = connectionDetailsManagerProvider.get();
        activity.settings = moboSharedPrefsProvider.get();
        activity.connectionMonitor = cacheEngineContextProvider.get();
        activity.analytics = secureWifiNotifierProvider.get();
        activity.textFormatter = uiHelperProvider.get();
    }

    /**
     * Identical to injectWifiStatusCard.
     */
    public void injectDataSaverStatusCard(app.settings.feature2.FeatureSettingsFragment card) {
        card.brandingService = uiHelperProvider.get();
        card.settingsStore = moboSharedPrefsProvider.get();
        card.featureController = featureManagerProvider.get();
        card.featureSupport = uiStatusProvider.get();
    }

    /**
     * Returns the memoised ProxySession; SecureWifiIntentService holds it as purchaseHelper and
     * CaptivePortalCheckTaskService as preferences.
     */
    public ProxySession proxyPlatform() {
        return proxyPlatformProvider.get();
    }

    /**
     * The twelve fields of injectBaseActivity, plus pathManager.
     */
    @Override
    public void injectLanriLixActivity(SimpleLanriLixActivity activity) {
        activity.moboSharedPrefs = moboSharedPrefsProvider.get();
        activity.eventBus = eventBusProvider.get();
        activity.dataUsageDataSourceFactory = dataUsageDataSourceFactoryProvider.get();
        activity.domainBlacklistDataSourceFactory = domainBlacklistDataSourceFactoryProvider.get();
        activity.objectStoreManager = objectStoreManagerProvider.get();
        activity.cacheUsage = cacheUsageProvider.get();
        activity.featureManager = featureManagerProvider.get();
        activity.jsonParser = jsonParserProvider.get();
        activity.clientContext = clientContextProvider.get();
        activity.serviceManagerState = serviceManagerStateProvider.get();
        activity.platformRestrictions = platformRestrictionsProvider.get();
        activity.uiHelper = uiHelperProvider.get();
        activity.pathManager = pathManagerProvider.get();
    }

    /**
     * Returns the same ConnectionDetailsManager as getConnectionMonitor().
     */
    public ConnectionDetailsManager connectionDetailsManager() {
        return connectionDetailsManagerProvider.get();
    }

    /**
     * authRegistry receives the protection status change listener that the setup wizard also
     * holds.
     */
    @Override
    public void injectManagedConfigService(ManagedConfigIntentService service) {
        service.authProviders = authManagerProvider.get();
        service.preferences = managedConfigurationProvider.get();
        service.featureFlags = moboSharedPrefsProvider.get();
        service.deepLinkHandler = clientStateProvider.get();
        service.auditLogger = uiHelperProvider.get();
        service.authRegistry = protectionStatusChangeListenerProvider.get();
    }

    /**
     * injectLanriLixSettings delegates here, so both entry points fill the same fields.
     */
    @Override
    public void injectSettingsFragment(app.debug.stats.SettingsFragment fragment) {
        fragment.statsCollector = procReaderProvider.get();
        fragment.engineConfig = cacheEngineContextProvider.get();
        fragment.settings = moboSharedPrefsProvider.get();
        fragment.statusProvider = clientControllerProvider.get();
        fragment.agentProvider = dataUsageDataSourceFactoryProvider.get();
        fragment.serviceState = telephonyManagerProvider.get();
        fragment.receiverRegistrar = eventBusProvider.get();
        fragment.blockedSitesStore = domainBlacklistProvider.get();
        ProductManagerFactory productManagerFactory = productManagerFactoryProvider.get();
        fragment.connectionState = serviceManagerStateProvider.get();
        fragment.sessionManager = objectStoreManagerProvider.get();
        fragment.doubleTapController = pathManagerProvider.get();
        fragment.notifier = uiHelperProvider.get();
        // vpnManager holds the ProxyService from authManagerProvider.
        fragment.vpnManager = authManagerProvider.get();
    }

    /**
     * Only the field reached through the BaseActivity cast is assigned; it holds the same UI
     * helper as elsewhere.
     */
    @Override
    public void injectWebViewActivity(WebViewActivity activity) {
        ((BaseActivity) activity).uiHelper = uiHelperProvider.get();
        SessionManager objectStoreManager = objectStoreManagerProvider.get();
        ProblemReportBackend problemReportHelper = problemReportHelperProvider.get();
        PreferencesApi moboSharedPrefs = moboSharedPrefsProvider.get();
        ProblemReportSender problemReporterSubmitter = problemReporterSubmitterProvider.get();
    }

    /**
     * Ten fields. reportService holds the shared ProblemReportSender, and networkMonitor the
     * service manager state.
     */
    @Override
    public void injectSupportRequestActivity(SendSupportRequestActivity activity) {
        activity.deviceInfoProvider = dataUsageDataSourceFactoryProvider.get();
        activity.appInfoProvider = domainBlacklistDataSourceFactoryProvider.get();
        activity.accountProvider = objectStoreManagerProvider.get();
        activity.statsProvider = procReaderProvider.get();
        activity.settingsStore = moboSharedPrefsProvider.get();
        activity.appState = cacheUsageProvider.get();
        activity.fileHelper = problemReportHelperProvider.get();
        activity.networkMonitor = serviceManagerStateProvider.get();
        activity.serializer = jsonParserProvider.get();
        activity.reportService = problemReporterSubmitterProvider.get();
    }

    /**
     * connectionTracker is the same ActivityUpdates that injectScreenReceiver fetches, and
     * domainSource the shared ProxySession.
     */
    @Override
    public void injectConnectionMonitorActivity(ConnectionMonitorActivity activity) {
        activity.connectionTracker = connectionMonitorProvider.get();
        activity.domainSource = proxyPlatformProvider.get();
    }

    /**
     * deviceStore holds the blacklist data source and networkMonitor the cache backend.
     */
    @Override
    public void injectDataSaverController(app.blocking.chart.BlockChartFragment fragment) {
        fragment.dataProvider = dataUsageDataSourceFactoryProvider.get();
        fragment.settings = moboSharedPrefsProvider.get();
        fragment.sessionStore = objectStoreManagerProvider.get();
        fragment.networkMonitor = cacheUsageProvider.get();
        fragment.deviceStore = domainBlacklistDataSourceFactoryProvider.get();
    }

    /**
     * surveyHelper holds the trial utilities and reminderScheduler the notification helper those
     * utilities were built with.
     */
    @Override
    public void injectNotifier(app.debug.stats.SurveyFragment fragment) {
        fragment.stateStore = moboSharedPrefsProvider.get();
        fragment.remoteConfig = clientContextProvider.get();
        fragment.surveyHelper = trialUtilsProvider.get();
        fragment.reminderScheduler = notificationHelperProvider.get();
    }

    /**
     * The same four card fields as injectWifiStatusCard.
     */
    public void injectSubscriptionStatusCard(app.settings.feature2.FeatureSettingsFragment card) {
        card.brandingService = uiHelperProvider.get();
        card.settingsStore = moboSharedPrefsProvider.get();
        card.featureController = featureManagerProvider.get();
        card.featureSupport = uiStatusProvider.get();
        JsonParser jsonParser = jsonParserProvider.get();
    }

    /**
     * The common card injector: injectSafeWebController, injectSafeWebSettings,
     * injectSafeWebFilter and injectSafeWebReceiver all call it, so a change here reaches all four
     * fragment types.
     */
    @Override
    public void injectSafeWebHandler(app.settings.feature2.FeatureSettingsFragment card) {
        card.brandingService = uiHelperProvider.get();
        card.settingsStore = moboSharedPrefsProvider.get();
        card.featureController = featureManagerProvider.get();
        card.featureSupport = uiStatusProvider.get();
    }

    /**
     * Returns the memoised ProxyStateListener, the same one getFeatureSwitch() returns.
     */
    public ProxyStateListener platformRestrictions() {
        return platformRestrictionsProvider.get();
    }

    /**
     * The same instance getPreferenceChangeListener() returns.
     */
    public SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener() {
        return sharedPreferenceChangeListenerProvider.get();
    }

    /**
     * Same shape as injectDataSaverModel: statusText holds the PreferencesApi, settings the cache
     * backend, and networkMonitor the blacklist data source.
     */
    @Override
    public void injectDataSaverDialog(app.bonding.BondFragment fragment) {
        ProxyControlBase uiHelper = uiHelperProvider.get();
        ProxyController featureManager = featureManagerProvider.get();
        fragment.statusText = moboSharedPrefsProvider.get();
        fragment.bondDataSource = dataUsageDataSourceFactoryProvider.get();
        fragment.sessionStore = objectStoreManagerProvider.get();
        fragment.settings = cacheUsageProvider.get();
        fragment.networkMonitor = domainBlacklistDataSourceFactoryProvider.get();
        ConnectionDetailsManager connectionDetailsManager = connectionDetailsManagerProvider.get();
    }

    /**
     * Four fields, all from memoised providers shared with the VPN cache services.
     */
    @Override
    public void injectSoftwareUpdateCheckService(SoftwareUpdateCheckIntentService service) {
        service.settings = moboSharedPrefsProvider.get();
        service.connectionInfo = connectionDetailsManagerProvider.get();
        service.appConfig = clientContextProvider.get();
        service.serviceHelper = platformRestrictionsProvider.get();
    }

    /** Builds a new, unscoped DNS configuration each time it is called. */
    public MmcClient dnsConfiguration() {
        // Read through the final field set by the constructor.
        MelvinorModule melvinorModule = this.melvinorModule;
        HostVerifier serializer = protocolSerializerProvider.get();
        // Runs after the serializer is fetched, so with a null module the memoised HostVerifier is
        // still created before the NullPointerException is thrown.
        Objects.requireNonNull(melvinorModule);
        // Each call builds a new MmcClient over a new DefaultHttpConnection but the same memoised
        // serializer; two calls give two clients and two connections sharing one HostVerifier.
        // checkNotNullFromProvides throws on null, which a new object cannot be, so the call
        // returns the new client.
        return Preconditions.checkNotNullFromProvides(new MmcClient(new DefaultHttpConnection(), serializer));
    }

    /**
     * Returns the same ProxyControlBase as getProxyControl().
     */
    public ProxyControlBase uiHelper() {
        return uiHelperProvider.get();
    }

    /**
     * Returns the same PreferencesApi as getPreferenceValidator().
     */
    public PreferencesApi moboSharedPrefs() {
        return moboSharedPrefsProvider.get();
    }

    /**
     * Go by the right-hand sides: timer holds the PreferencesApi, wifiInfo the cache backend, and
     * prefsProvider the SessionManager.
     */
    @Override
    public void injectStatisticsProvider(StatisticsProvider provider) {
        provider.statsFactory = domainBlacklistDataSourceFactoryProvider.get();
        provider.statsSource = dataUsageDataSourceFactoryProvider.get();
        provider.prefsProvider = objectStoreManagerProvider.get();
        provider.timer = moboSharedPrefsProvider.get();
        provider.wifiInfo = cacheUsageProvider.get();
    }

    /**
     * Starts with the three static injector calls of injectBaseProductService, then assigns the
     * secure wifi fields directly.
     */
    @Override
    public void injectSecureWifiService(SecureWifiIntentService service) {
        BaseProductIntentService_MembersInjector.injectMoboSharedPrefs(service, moboSharedPrefsProvider.get());
        BaseProductIntentService_MembersInjector.injectClientContext(service, clientContextProvider.get());
        BaseProductIntentService_MembersInjector.injectDataUsageDataSourceFactory(service,
                dataUsageDataSourceFactoryProvider.get());
        SettingsReader telephonyManager = telephonyManagerProvider.get();
        // agentSettingsStore and wifiSettings both receive the same memoised AgentSettingsStore.
        service.agentSettingsStore = ssidPreferencesProvider.get();
        service.wifiSettings = ssidPreferencesProvider.get();
        service.productManagerFactory = productManagerFactoryProvider.get();
        service.networkState = connectionDetailsManagerProvider.get();
        service.licenseManager = serviceManagerStateProvider.get();
        service.purchaseHelper = proxyPlatformProvider.get();
        service.dataUsageTracker = pathManagerProvider.get();
        service.connectivityMonitor = cacheEngineContextProvider.get();
        service.licenseChecker = platformRestrictionsProvider.get();
        service.analyticsLogger = secureWifiNotifierProvider.get();
        service.notificationHelper = broadcastReceiverFactoryProvider.get();
        // vpnManager holds the UI helper, and securityPolicy the feature manager.
        service.vpnManager = uiHelperProvider.get();
        service.securityPolicy = featureManagerProvider.get();
    }

    /**
     * Fifteen fields of HomePresenter. Go by the right-hand sides: featureRegistry holds the event
     * bus, lanriLixState the path manager, connectionStatus the trial utilities, and securityInfo
     * the report submitter.
     */
    @Override
    public void injectConfigHandler(app.welviza.HomePresenter drawer) {
        drawer.dataManager = dataUsageDataSourceFactoryProvider.get();
        drawer.notifier = domainBlacklistDataSourceFactoryProvider.get();
        drawer.serviceState = objectStoreManagerProvider.get();
        drawer.preferences = moboSharedPrefsProvider.get();
        drawer.featureRegistry = eventBusProvider.get();
        drawer.featureAvailability = featureManagerProvider.get();
        drawer.securityService = uiStatusProvider.get();
        drawer.dcpManager = dataCompressionProxyManagerProvider.get();
        drawer.configProvider = cacheUsageProvider.get();
        drawer.lanriLixState = pathManagerProvider.get();
        drawer.connectionStatus = trialUtilsProvider.get();
        drawer.problemReporter = problemReportHelperProvider.get();
        drawer.connectionDetails = connectionDetailsManagerProvider.get();
        drawer.featureUpdater = uiHelperProvider.get();
        drawer.securityInfo = problemReporterSubmitterProvider.get();
    }

    /**
     * The field assignments are preferences, sessionManager2, vpnTracker, proxyService,
     * foregroundHelper, vpnAccessHelper, featureFlags, launchChecker and setupRunner. The
     * ServiceManager overload further down fills four of these and is chosen by the argument's
     * static type.
     */
    @Override
    public void injectServiceManager(VpnServiceManager manager) {
        ConnectionDetailsManager connectionDetailsManager = connectionDetailsManagerProvider.get();
        ReportSink proxyServiceManager = proxyServiceManagerProvider.get();
        manager.preferences = moboSharedPrefsProvider.get();
        ProxyDiscoveryTarget moboSharedPrefsListener = moboSharedPrefsListenerProvider.get();
        ServiceController softwareUpdateController = softwareUpdateControllerProvider.get();
        NetworkController clientController = clientControllerProvider.get();
        CompressionProxyState cacheEngineContext = cacheEngineContextProvider.get();
        manager.sessionManager2 = ssidPreferencesProvider.get();
        DataCompressionListener dcpNotificationState = dcpNotificationStateProvider.get();
        NetworkPolicy effectiveOptimizationLevel = effectiveOptimizationLevelProvider.get();
        manager.vpnTracker = clientContextProvider.get();
        manager.proxyService = serviceManagerStateProvider.get();
        ExclusionList eventNotificationManager = eventNotificationManagerProvider.get();
        PendingNotifications eventFilter = eventFilterProvider.get();
        SimRestrictionListener foregroundNotifier = foregroundNotifierProvider.get();
        ResponseHandler eventBus = eventBusProvider.get();
        manager.foregroundHelper = platformRestrictionsProvider.get();
        EventSink gpsLocation = gpsLocationProvider.get();
        ProxyController featureManager = featureManagerProvider.get();
        ConnectionController pathManager = pathManagerProvider.get();
        dnsConfiguration();
        SessionManager objectStoreManager = objectStoreManagerProvider.get();
        DaoProvider dataUsageDataSourceFactory = dataUsageDataSourceFactoryProvider.get();
        // vpnAccessHelper holds the memoised VpnController, the same one the activation handler
        // implementation was built on.
        manager.vpnAccessHelper = vpnControllerProvider.get();
        // featureFlags holds the WifiSessionListener that wraps the activation handler over that
        // same VpnController.
        manager.featureFlags = activationHandlerProvider.get();
        AgentSettingsStore ssidPrefs = ssidPreferencesProvider.get();
        manager.launchChecker = problemReportHelperProvider.get();
        manager.setupRunner = trialUtilsProvider.get();
    }

    /**
     * Returns the memoised NetworkStateController, which most screens and services receive as
     * serviceManagerState.
     */
    public NetworkStateController serviceManagerState() {
        return serviceManagerStateProvider.get();
    }

    /**
     * Returns the same ProxyController as getWifiFeatureController().
     */
    public ProxyController featureManager() {
        return featureManagerProvider.get();
    }

    /**
     * Thirteen fields, among them moboSharedPrefsListener, the shared ProxyDiscoveryTarget that
     * SoftwareUpdateManager also holds.
     */
    @Override
    public void injectWelviZaActivity(SimpleWelviZaActivity activity) {
        activity.moboSharedPrefs = moboSharedPrefsProvider.get();
        activity.moboSharedPrefsListener = moboSharedPrefsListenerProvider.get();
        activity.serviceManagerState = serviceManagerStateProvider.get();
        activity.platformRestrictions = platformRestrictionsProvider.get();
        activity.clientContext = clientContextProvider.get();
        activity.featureManager = featureManagerProvider.get();
        activity.prHelper = problemReportHelperProvider.get();
        activity.telephonyManager = telephonyManagerProvider.get();
        activity.gpsLocation = gpsLocationProvider.get();
        activity.trialUtils = trialUtilsProvider.get();
        activity.connectionDetailsManager = connectionDetailsManagerProvider.get();
        activity.productManagerFactory = productManagerFactoryProvider.get();
        activity.uiHelper = uiHelperProvider.get();
    }

    /**
     * protectionService and toggleState both receive the same AgentSettingsStore. Of the many
     * providers read here, only the assigned ones reach the settings object.
     */
    @Override
    public void injectSecureWifiSettings(SecureWifiSettings settings) {
        DaoProvider dataUsageDataSourceFactory = dataUsageDataSourceFactoryProvider.get();
        settings.preferences = moboSharedPrefsProvider.get();
        settings.protectionService = ssidPreferencesProvider.get();
        settings.toggleState = ssidPreferencesProvider.get();
        SessionManager objectStoreManager = objectStoreManagerProvider.get();
        ConnectionDetailsManager connectionDetailsManager = connectionDetailsManagerProvider.get();
        settings.connectionMonitor = cacheEngineContextProvider.get();
        settings.productManagerFactory = productManagerFactoryProvider.get();
        settings.appConfig = clientContextProvider.get();
        settings.broadcaster = serviceManagerStateProvider.get();
        ConnectionController pathManager = pathManagerProvider.get();
        ProxySession proxyPlatform = proxyPlatformProvider.get();
        ResponseHandler eventBus = eventBusProvider.get();
        DataCompressionListener dcpNotificationState = dcpNotificationStateProvider.get();
        // networkStatus holds the shared ProxyDiscoveryTarget that SimpleWelviZaActivity and
        // SoftwareUpdateManager also receive.
        settings.networkStatus = moboSharedPrefsListenerProvider.get();
        NetworkPolicy effectiveOptimizationLevel = effectiveOptimizationLevelProvider.get();
        CacheBackend cacheUsage = cacheUsageProvider.get();
        settings.analytics = secureWifiNotifierProvider.get();
        ManualModeController manualProtectionManager = manualProtectionManagerProvider.get();
        settings.portalHelper = platformRestrictionsProvider.get();
        SessionProvider domainBlacklistDataSourceFactory = domainBlacklistDataSourceFactoryProvider.get();
        ProxyControlBase uiHelper = uiHelperProvider.get();
        ProxyController featureManager = featureManagerProvider.get();
    }

    /**
     * bootHandler holds the TrialEventListener that the trial utilities factory was also built on.
     */
    @Override
    public void injectNotificationPublisher(NotificationPublisher publisher) {
        ProxyControlBase uiHelper = uiHelperProvider.get();
        publisher.bootHandler = notificationHelperProvider.get();
    }

    /**
     * The receiver nested in ScreenReceiver gets the preferences and the UI helper, while
     * ScreenReceiver itself gets only the event bus.
     */
    public void injectActivityRecognitionReceiver(ScreenReceiver.ActivityRecognitionReceiver receiver) {
        receiver.moboSharedPrefs = moboSharedPrefsProvider.get();
        receiver.uiHelper = uiHelperProvider.get();
    }

    /**
     * vpnSettings holds the same AbstractCacheListener that VPN cache services hold as mITMState.
     */
    @Override
    public void injectMitmWarningActivity(MITMWarningActivity activity) {
        activity.wifiHelper = ssidPreferencesProvider.get();
        activity.moboSharedPrefs = moboSharedPrefsProvider.get();
        activity.vpnSettings = mitmStateProvider.get();
        activity.connectionManager = connectionDetailsManagerProvider.get();
        activity.analytics = secureWifiNotifierProvider.get();
    }

    /**
     * Go by the right-hand sides: preferencesProvider holds the SessionManager,
     * versionInfoProvider the client context and localizer the UI helper.
     */
    @Override
    public void injectVersionPreference(VersionDialogPreference preference) {
        preference.preferencesProvider = objectStoreManagerProvider.get();
        preference.configStore = moboSharedPrefsProvider.get();
        preference.versionInfoProvider = clientContextProvider.get();
        preference.localizer = uiHelperProvider.get();
    }

    /**
     * accountStore holds the cache backend and accountProvider the SessionManager.
     */
    @Override
    public void injectLanriLixHandler(app.debug.stats.StatsDialog fragment) {
        fragment.dataSources = dataUsageDataSourceFactoryProvider.get();
        PreferencesApi moboSharedPrefs = moboSharedPrefsProvider.get();
        fragment.accountProvider = objectStoreManagerProvider.get();
        fragment.accountStore = cacheUsageProvider.get();
        SsidSessionTracker dataUsageReporter = dataUsageReporterProvider.get();
    }

    /**
     * permissionManager holds the shared PreferencesApi.
     */
    @Override
    public void injectGpsSettingsPromptActivity(GpsSettingsPromptActivity activity) {
        activity.permissionManager = moboSharedPrefsProvider.get();
    }

    /**
     * injectedService holds the shared ClientInfo.
     */
    @Override
    public void injectIconTextActivity(SimpleIconTextActivity activity) {
        activity.injectedService = clientContextProvider.get();
    }

    /**
     * The same four fields as injectDataSaverCallback, in the same order.
     */
    @Override
    public void injectDataSaverPreference(rendalia.BondSessionsFragment fragment) {
        fragment.daoProvider = dataUsageDataSourceFactoryProvider.get();
        fragment.preferences = moboSharedPrefsProvider.get();
        fragment.sessionManager = objectStoreManagerProvider.get();
        fragment.cacheBackend = cacheUsageProvider.get();
        SsidSessionTracker dataUsageReporter = dataUsageReporterProvider.get();
    }

    /**
     * screenTracker holds the vpnModule event listener that the heads-up receiver and
     * MITMWarningActivity also receive.
     */
    @Override
    public void injectDoNotWarnActivity(DoNotWarnListActivity activity) {
        activity.doNotWarnStore = ssidPreferencesProvider.get();
        activity.preferenceStore = moboSharedPrefsProvider.get();
        activity.screenTracker = secureWifiNotifierProvider.get();
    }

    /**
     * Eight fields, each from a memoised provider, so the receiver and the VPN cache services
     * share the SSID store, the service manager state and the connection details manager.
     */
    @Override
    public void injectHeadsUpReceiver(SecureWifiHeadsUpNotificationBroadcastReceiver receiver) {
        receiver.sessionManager = ssidPreferencesProvider.get();
        receiver.settingsStore = moboSharedPrefsProvider.get();
        receiver.notificationHelper = serviceManagerStateProvider.get();
        receiver.activityClassProvider = clientContextProvider.get();
        receiver.analyticsTracker = secureWifiNotifierProvider.get();
        receiver.receiverProvider = broadcastReceiverFactoryProvider.get();
        receiver.networkStateController = connectionDetailsManagerProvider.get();
        receiver.connectionInfoProvider = cacheEngineContextProvider.get();
    }

    /**
     * Fully qualified, because the imported misc SettingsActivity holds the simple name.
     */
    @Override
    public void injectMainSettingsActivity(com.velledex.cacheengine.app.main.settings.SettingsActivity activity) {
        activity.navigator = uiHelperProvider.get();
        activity.settingsStore = moboSharedPrefsProvider.get();
        activity.preferenceStore = pathManagerProvider.get();
        activity.featureToggler = featureManagerProvider.get();
        // settingsUiHelper and uiHelper receive the same ProxyControlBase instance.
        ((BaseActivity) activity).uiHelper = uiHelperProvider.get();
        activity.eventTracker = uiStatusProvider.get();
    }

    /**
     * Same shape as injectDataSaverDialog: statusText holds the PreferencesApi and networkMonitor
     * the blacklist data source.
     */
    @Override
    public void injectDataSaverModel(app.blocking.BlockFragment fragment) {
        ProxyControlBase uiHelper = uiHelperProvider.get();
        ProxyController featureManager = featureManagerProvider.get();
        fragment.statusText = moboSharedPrefsProvider.get();
        fragment.blockDataSource = dataUsageDataSourceFactoryProvider.get();
        fragment.sessionStore = objectStoreManagerProvider.get();
        fragment.settings = cacheUsageProvider.get();
        fragment.networkMonitor = domainBlacklistDataSourceFactoryProvider.get();
        ConnectionDetailsManager connectionDetailsManager = connectionDetailsManagerProvider.get();
    }

    /**
     * Three fields, all shared with the main activity.
     */
    @Override
    public void injectPromptActivity(VpnPromptActivity activity) {
        activity.moboSharedPrefs = moboSharedPrefsProvider.get();
        activity.clientContext = clientContextProvider.get();
        activity.serviceManagerState = serviceManagerStateProvider.get();
    }

    /**
     * Go by the right-hand sides: preferences holds the cache backend and clock the blacklist data
     * source.
     */
    @Override
    public void injectDataSaverHandler(app.core.ui.features.screens.secondary.optimize.OptimizeFragment fragment) {
        ProxyControlBase uiHelper = uiHelperProvider.get();
        ProxyController featureManager = featureManagerProvider.get();
        fragment.settingsStore = moboSharedPrefsProvider.get();
        fragment.usageStore = dataUsageDataSourceFactoryProvider.get();
        fragment.dbHelper = objectStoreManagerProvider.get();
        fragment.preferences = cacheUsageProvider.get();
        fragment.clock = domainBlacklistDataSourceFactoryProvider.get();
        ConnectionDetailsManager connectionDetailsManager = connectionDetailsManagerProvider.get();
    }

    /**
     * Go by the right-hand sides: featureFlags holds the SessionManager, eventTracker the problem
     * report helper, proGate the FeatureController and sessionState the report submitter.
     */
    @Override
    public void injectDomainHandler(app.ui.settings.MoreSettingsFragment fragment) {
        fragment.formatter = uiHelperProvider.get();
        fragment.devOptionsStore = moboSharedPrefsProvider.get();
        fragment.featureFlags = objectStoreManagerProvider.get();
        fragment.eventTracker = problemReportHelperProvider.get();
        fragment.proGate = uiStatusProvider.get();
        fragment.sessionState = problemReporterSubmitterProvider.get();
    }

    /**
     * Returns the same ClientInfo as getBaseComponent().
     */
    public ClientInfo clientContext() {
        return clientContextProvider.get();
    }

    @Override
    public void injectManageSpaceActivity(ManageSpaceActivity activity) {
        activity.moboSharedPrefs = moboSharedPrefsProvider.get();
    }

    /**
     * uidResolver holds the AppIdResolver the bandwidth estimator was built on, and filterPolicy
     * the UidFilterControl from the event log provider.
     */
    @Override
    public void injectEventNotificationManager(EventNotificationManagerProvider provider) {
        provider.notificationRegistry = eventNotificationManagerProvider.get();
        provider.acknowledger = eventFilterProvider.get();
        provider.uidResolver = networkMonitorProvider.get();
        provider.filterPolicy = eventLogProvider.get();
    }

    /**
     * Returns the CacheEngineSettings built on the raw store.
     */
    public CacheEngineSettings prefsMigration() {
        return prefsMigrationProvider.get();
    }

    /**
     * taskRunner holds the platform restrictions and serviceTarget the client context.
     */
    @Override
    public void injectManagedConfigReceiver(ManagedConfigBroadcastReceiver receiver) {
        receiver.taskRunner = platformRestrictionsProvider.get();
        receiver.serviceTarget = clientContextProvider.get();
    }

    /**
     * Four fields; navigationHelper holds the PreferencesApi, as in injectDataSaverReceiver.
     */
    @Override
    public void injectDataSaverSetup(app.secure.wifi.chart.SecureWifiChartSource fragment) {
        fragment.wifiRepository = dataUsageDataSourceFactoryProvider.get();
        fragment.navigationHelper = moboSharedPrefsProvider.get();
        fragment.connectionRepository = objectStoreManagerProvider.get();
        fragment.statusProvider = cacheUsageProvider.get();
    }

    /**
     * Same forty-two fields, in the same order, as injectVpnCacheService.
     */
    @Override
    public void injectBaseService(BaseVpnCacheService service) {
        service.mITMState = mitmStateProvider.get();
        service.cacheEngineContext = cacheEngineContextProvider.get();
        service.procReader = procReaderProvider.get();
        service.bitrateManager = bitrateManagerProvider.get();
        service.connectionDetailsManager = connectionDetailsManagerProvider.get();
        service.connectionClassManager = connectionClassManagerProvider.get();
        service.proxyServiceManager = proxyServiceManagerProvider.get();
        service.moboSharedPrefs = moboSharedPrefsProvider.get();
        service.effectiveOptimizationLevel = effectiveOptimizationLevelProvider.get();
        service.domainBlacklist = domainBlacklistProvider.get();
        service.dataUsageFactory = dataUsageDataSourceFactoryProvider.get();
        service.eventBus = eventBusProvider.get();
        service.dcpTestResults = dcpTestResultsProvider.get();
        service.dcpNotificationState = dcpNotificationStateProvider.get();
        service.clientController = clientControllerProvider.get();
        service.telephonyManager = telephonyManagerProvider.get();
        service.dcpManager = dataCompressionProxyManagerProvider.get();
        service.ssidPrefs = ssidPreferencesProvider.get();
        service.serviceManagerState = serviceManagerStateProvider.get();
        service.pathManager = pathManagerProvider.get();
        service.responseEventHandlerFactory = responseEventHandlerFactoryProvider.get();
        service.proxyPlatform = proxyPlatformProvider.get();
        service.clientContext = clientContextProvider.get();
        service.activationHandler = activationHandlerProvider.get();
        service.broadcastReceiverFactory = broadcastReceiverFactoryProvider.get();
        service.dcpLauncher = dcpLauncherProvider.get();
        service.platformRestrictions = platformRestrictionsProvider.get();
        service.startServiceWaitLock = startServiceWaitLockProvider.get();
        service.gpsLocation = gpsLocationProvider.get();
        service.uiHelper = uiHelperProvider.get();
        service.featureManager = featureManagerProvider.get();
        service.prHelper = problemReportHelperProvider.get();
        service.jsonParser = jsonParserProvider.get();
        service.statHandler = statHandlerProvider.get();
        service.authenticationPreference = authenticationPreferenceProvider.get();
        service.authManager = authManagerProvider.get();
        service.dns64Manager = dns64ManagerProvider.get();
        service.dnsStatisticsManager = dnsStatisticsManagerProvider.get();
        service.protectionStatus = protectionStatusProvider.get();
        service.uiStatus = uiStatusProvider.get();
        service.problemReporterSubmitter = problemReporterSubmitterProvider.get();
        service.managedConfiguration = managedConfigurationProvider.get();
    }

    /**
     * categoryLookup holds the shared BlacklistStore that VPN cache services receive as
     * domainBlacklist.
     */
    @Override
    public void injectDomainBlacklistActivity(DomainBlacklistDialogActivity activity) {
        activity.categoryLookup = domainBlacklistProvider.get();
    }

    /**
     * Go by the right-hand sides: connectivityMonitor holds the data-usage DaoProvider,
     * preferences the ProxySession and notifier the compression launcher.
     */
    @Override
    public void injectCaptivePortalCheckService(CaptivePortalCheckTaskService service) {
        service.portalState = connectionDetailsManagerProvider.get();
        service.featureFlags = moboSharedPrefsProvider.get();
        CompressionProxyState cacheEngineContext = cacheEngineContextProvider.get();
        service.connectivityMonitor = dataUsageDataSourceFactoryProvider.get();
        service.loginState = serviceManagerStateProvider.get();
        service.networkStateSink = pathManagerProvider.get();
        service.preferences = proxyPlatformProvider.get();
        service.notifier = dcpLauncherProvider.get();
        service.connectionChecker = platformRestrictionsProvider.get();
        service.configStore = ssidPreferencesProvider.get();
        service.serviceTarget = clientContextProvider.get();
        service.connectionPolicy = featureManagerProvider.get();
        service.eventBus = eventBusProvider.get();
    }

    /**
     * One field, the shared PreferencesApi.
     */
    @Override
    public void injectVpnActivity(VpnActivity activity) {
        activity.moboSharedPrefs = moboSharedPrefsProvider.get();
    }

    /**
     * Returns the memoised PreferenceValidator; getPreferenceValidator() returns the
     * PreferencesApi instead.
     */
    public PreferenceValidator preferenceValidator() {
        return preferenceValidatorProvider.get();
    }

    /**
     * Returns the same ProxyService as getStateHelper().
     */
    public ProxyService authManager() {
        return authManagerProvider.get();
    }

    /**
     * Fully qualified parameter type. context holds the application Context, and accessPointRepo
     * the vpnModule receiver factory.
     */
    @Override
    public void inject(app.cache.manager.SecureWifiService receiver) {
        receiver.context = contextProvider.get();
        receiver.cacheManager = platformRestrictionsProvider.get();
        receiver.wifiTracker = gpsLocationProvider.get();
        receiver.accessPointRepo = broadcastReceiverFactoryProvider.get();
    }

    /**
     * One field, the shared PreferencesApi.
     */
    @Override
    public void injectPermissionRequest(PermissionRequestActivity activity) {
        activity.preferences = moboSharedPrefsProvider.get();
    }

    /**
     * One field, the shared PreferencesApi.
     */
    @Override
    public void injectDnsPreference(DnsPreference preference) {
        preference.settings = moboSharedPrefsProvider.get();
    }

    /**
     * The six calls of injectRetryServerService in the same order, plus the product manager
     * factory through the secure wifi member injector.
     */
    @Override
    public void injectSecureWifiRetryService(SecureWifiRetryServerIntentService service) {
        RetryServerIntentService_MembersInjector.injectConnDetailsManager(service,
                connectionDetailsManagerProvider.get());
        RetryServerIntentService_MembersInjector.injectMoboSharedPrefs(service, moboSharedPrefsProvider.get());
        RetryServerIntentService_MembersInjector.injectDataSourceFactory(service,
                dataUsageDataSourceFactoryProvider.get());
        RetryServerIntentService_MembersInjector.injectTelephonyManager(service, telephonyManagerProvider.get());
        RetryServerIntentService_MembersInjector.injectPlatformRestrictions(service,
                platformRestrictionsProvider.get());
        RetryServerIntentService_MembersInjector.injectClientContext(service, clientContextProvider.get());
        SecureWifiRetryServerIntentService_MembersInjector.injectProductManagerFactory(service,
                productManagerFactoryProvider.get());
    }

    /**
     * Go by the right-hand sides: yamlLoader holds the problem report helper, taskProcessor the
     * SessionManager and taskParser the JSON parser.
     */
    @Override
    public void injectFirebaseMessagingService(MelvinorFirebaseMessagingService service) {
        service.settings = moboSharedPrefsProvider.get();
        service.yamlLoader = problemReportHelperProvider.get();
        service.taskProcessor = objectStoreManagerProvider.get();
        service.taskParser = jsonParserProvider.get();
        service.textFormatter = uiHelperProvider.get();
    }

    /**
     * The base uiHelper field is set through the cast. prHelper and problemReportHelper both
     * receive the same memoised ProblemReportBackend.
     */
    @Override
    public void injectMainActivity(VpnMainMoboActivity activity) {
        ((BaseActivity) activity).uiHelper = uiHelperProvider.get();
        activity.moboSharedPrefs = moboSharedPrefsProvider.get();
        activity.serviceManagerState = serviceManagerStateProvider.get();
        activity.platformRestrictions = platformRestrictionsProvider.get();
        activity.clientContext = clientContextProvider.get();
        activity.featureManager = featureManagerProvider.get();
        activity.telephonyManager = telephonyManagerProvider.get();
        activity.gpsLocation = gpsLocationProvider.get();
        activity.trialUtils = trialUtilsProvider.get();
        activity.prHelper = problemReportHelperProvider.get();
        activity.authManager = authManagerProvider.get();
        activity.uiStatus = uiStatusProvider.get();
        activity.casClientState = clientStateProvider.get();
        activity.objectStoreManager = objectStoreManagerProvider.get();
        activity.problemReportHelper = problemReportHelperProvider.get();
        activity.problemReporterSubmitter = problemReporterSubmitterProvider.get();
    }

    /**
     * dataSaverSettings holds the ProxyController from featureManagerProvider.
     */
    @Override
    public void injectDataSaverFragment(SimpleDataSaversPreferenceFragment fragment) {
        fragment.sharedPrefs = moboSharedPrefsProvider.get();
        fragment.dataSaverSettings = featureManagerProvider.get();
    }

    /**
     * prefs holds the effective optimization level, sessionHelper the shared-prefs listener and
     * updateScheduler the software update controller.
     */
    @Override
    public void injectSoftwareUpdateManager(SoftwareUpdateManager manager) {
        CompressionProxyState cacheEngineContext = cacheEngineContextProvider.get();
        ConnectionDetailsManager connectionDetailsManager = connectionDetailsManagerProvider.get();
        manager.settings = moboSharedPrefsProvider.get();
        manager.prefs = effectiveOptimizationLevelProvider.get();
        manager.configHelper = dataUsageDataSourceFactoryProvider.get();
        manager.sessionHelper = moboSharedPrefsListenerProvider.get();
        manager.dcpState = dcpTestResultsProvider.get();
        manager.dcpMonitor = dcpNotificationStateProvider.get();
        manager.updateScheduler = softwareUpdateControllerProvider.get();
        manager.appConfig = clientContextProvider.get();
        DataCompressionProxyManager dataCompressionProxyManager = dataCompressionProxyManagerProvider.get();
        manager.portalHelper = platformRestrictionsProvider.get();
        manager.proxyState = serviceManagerStateProvider.get();
        ProductManagerFactory productManagerFactory = productManagerFactoryProvider.get();
    }

    /**
     * A narrower variant for BaseVpnCacheService. Fields that injectBaseService sets but this
     * method does not, among them domainBlacklist, dcpTestResults, activationHandler,
     * startServiceWaitLock, gpsLocation, authManager, dns64Manager and managedConfiguration, keep
     * whatever value they had before the call.
     */
    public void injectCacheService(BaseVpnCacheService service) {
        service.cacheEngineContext = cacheEngineContextProvider.get();
        service.bitrateManager = bitrateManagerProvider.get();
        ConnectionDetailsManager connectionDetailsManager = connectionDetailsManagerProvider.get();
        service.connectionClassManager = connectionClassManagerProvider.get();
        service.procReader = procReaderProvider.get();
        service.proxyServiceManager = proxyServiceManagerProvider.get();
        service.moboSharedPrefs = moboSharedPrefsProvider.get();
        service.effectiveOptimizationLevel = effectiveOptimizationLevelProvider.get();
        service.dataUsageFactory = dataUsageDataSourceFactoryProvider.get();
        service.eventBus = eventBusProvider.get();
        service.dcpNotificationState = dcpNotificationStateProvider.get();
        service.clientController = clientControllerProvider.get();
        service.telephonyManager = telephonyManagerProvider.get();
        service.dcpManager = dataCompressionProxyManagerProvider.get();
        service.ssidPrefs = ssidPreferencesProvider.get();
        SharedPreferences.OnSharedPreferenceChangeListener listener = sharedPreferenceChangeListenerProvider.get();
        service.serviceManagerState = serviceManagerStateProvider.get();
        service.pathManager = pathManagerProvider.get();
        service.responseEventHandlerFactory = responseEventHandlerFactoryProvider.get();
        service.proxyPlatform = proxyPlatformProvider.get();
        service.clientContext = clientContextProvider.get();
        service.broadcastReceiverFactory = broadcastReceiverFactoryProvider.get();
        service.dcpLauncher = dcpLauncherProvider.get();
        service.platformRestrictions = platformRestrictionsProvider.get();
        service.mITMState = mitmStateProvider.get();
        service.uiHelper = uiHelperProvider.get();
        service.featureManager = featureManagerProvider.get();
        service.statHandler = statHandlerProvider.get();
        service.authenticationPreference = authenticationPreferenceProvider.get();
    }

    /**
     * Six providers are read; proxyPlatform is not stored on the activity.
     */
    @Override
    public void injectWelviZaView(WelviZaActivity activity) {
        activity.moboSharedPrefs = moboSharedPrefsProvider.get();
        activity.serviceManagerState = serviceManagerStateProvider.get();
        activity.platformRestrictions = platformRestrictionsProvider.get();
        activity.clientContext = clientContextProvider.get();
        ProxySession proxyPlatform = proxyPlatformProvider.get();
        activity.uiHelper = uiHelperProvider.get();
    }

    /**
     * dataSource holds the JSON parser.
     */
    @Override
    public void injectSafeWebFragment(SimpleSafeWebPreferenceFragment fragment) {
        fragment.sharedPrefs = moboSharedPrefsProvider.get();
        fragment.dataSource = jsonParserProvider.get();
    }

    /**
     * activeSettings and settings both receive the same PreferencesApi. vpnManager holds the
     * service manager state and portalPreferences the client context.
     */
    @Override
    public void injectConnectivityPoller(ConnectivityPoller poller) {
        poller.activeSettings = moboSharedPrefsProvider.get();
        poller.settings = moboSharedPrefsProvider.get();
        poller.networkNames = ssidPreferencesProvider.get();
        poller.captiveChecker = platformRestrictionsProvider.get();
        poller.portalPreferences = clientContextProvider.get();
        poller.vpnManager = serviceManagerStateProvider.get();
        poller.eventBus = eventBusProvider.get();
    }

    /**
     * toaster holds the shared UI helper.
     */
    @Override
    public void injectLanriLixFragment(SimpleLanriLixPreferenceFragment fragment) {
        fragment.preferenceStore = moboSharedPrefsProvider.get();
        fragment.toaster = uiHelperProvider.get();
    }

    /**
     * Returns the same ReporterFactory as getStatusReporter(), which returns it as a ReportTarget,
     * so ReporterFactory must be assignable to that type.
     */
    public ReporterFactory subscriptionRepository() {
        return subscriptionRepositoryProvider.get();
    }

    /**
     * Overload for ServiceManager, chosen by the argument's static type. It assigns only
     * preferences, vpnTracker, proxyService and foregroundHelper.
     */
    public void injectServiceManager(ServiceManager manager) {
        ConnectionDetailsManager connectionDetailsManager = connectionDetailsManagerProvider.get();
        ReportSink proxyServiceManager = proxyServiceManagerProvider.get();
        manager.preferences = moboSharedPrefsProvider.get();
        ProxyDiscoveryTarget moboSharedPrefsListener = moboSharedPrefsListenerProvider.get();
        ServiceController softwareUpdateController = softwareUpdateControllerProvider.get();
        NetworkController clientController = clientControllerProvider.get();
        CompressionProxyState cacheEngineContext = cacheEngineContextProvider.get();
        AgentSettingsStore ssidPreferences = ssidPreferencesProvider.get();
        DataCompressionListener dcpNotificationState = dcpNotificationStateProvider.get();
        NetworkPolicy effectiveOptimizationLevel = effectiveOptimizationLevelProvider.get();
        manager.vpnTracker = clientContextProvider.get();
        manager.proxyService = serviceManagerStateProvider.get();
        ExclusionList eventNotificationManager = eventNotificationManagerProvider.get();
        PendingNotifications eventFilter = eventFilterProvider.get();
        SimRestrictionListener foregroundNotifier = foregroundNotifierProvider.get();
        ResponseHandler eventBus = eventBusProvider.get();
        manager.foregroundHelper = platformRestrictionsProvider.get();
        EventSink gpsLocation = gpsLocationProvider.get();
        ProxyController featureManager = featureManagerProvider.get();
        ConnectionController pathManager = pathManagerProvider.get();
        dnsConfiguration();
        SessionManager objectStoreManager = objectStoreManagerProvider.get();
        DaoProvider dataUsageDataSourceFactory = dataUsageDataSourceFactoryProvider.get();
    }

    /**
     * Goes through the static member injectors of RetryServerIntentService;
     * injectSecureWifiRetryService makes the same six calls in the same order.
     */
    @Override
    public void injectRetryServerService(RetryServerIntentService service) {
        RetryServerIntentService_MembersInjector.injectConnDetailsManager(service,
                connectionDetailsManagerProvider.get());
        RetryServerIntentService_MembersInjector.injectMoboSharedPrefs(service, moboSharedPrefsProvider.get());
        RetryServerIntentService_MembersInjector.injectDataSourceFactory(service,
                dataUsageDataSourceFactoryProvider.get());
        RetryServerIntentService_MembersInjector.injectTelephonyManager(service, telephonyManagerProvider.get());
        RetryServerIntentService_MembersInjector.injectPlatformRestrictions(service,
                platformRestrictionsProvider.get());
        RetryServerIntentService_MembersInjector.injectClientContext(service, clientContextProvider.get());
    }

    // What the start (CacheUtilities.initializeComponent) takes from the component.
    @Override
    public SharedPreferences.OnSharedPreferenceChangeListener getPreferenceChangeListener() {
        // The same memoised listener as sharedPreferenceChangeListener().
        return sharedPreferenceChangeListenerProvider.get();
    }

    @Override
    public ProxyController getWifiFeatureController() {
        // The same ProxyController as featureManager().
        return featureManagerProvider.get();
    }

    @Override
    public PreferencesApi getPreferenceValidator() {
        // Returns the PreferencesApi, not the PreferenceValidator held in
        // preferenceValidatorProvider.
        return moboSharedPrefsProvider.get();
    }

    @Override
    public ProxyService getStateHelper() {
        // The same ProxyService as authManager().
        return authManagerProvider.get();
    }

    @Override
    public ProxyStateListener getFeatureSwitch() {
        // The same ProxyStateListener as platformRestrictions().
        return platformRestrictionsProvider.get();
    }

    @Override
    public ReportSink getReportSink() {
        // The same instance as proxyServiceManager().
        return proxyServiceManagerProvider.get();
    }

    @Override
    public ProxyControlBase getProxyControl() {
        // The same ProxyControlBase as uiHelper().
        return uiHelperProvider.get();
    }

    @Override
    public ProtectionStatusSource getRedirectController() {
        // The same instance as getProtectionStatus().
        return protectionStatusProvider.get();
    }

    @Override
    public AgentSettingsListener getRedirectListener() {
        // The listener the setup wizard and ManagedConfigIntentService also receive.
        return protectionStatusChangeListenerProvider.get();
    }

    @Override
    public AgentSettingsStore getAgentSettingsStore() {
        // The same AgentSettingsStore as ssidPreferences().
        return ssidPreferencesProvider.get();
    }

    @Override
    public ConnectionDetailsManager getConnectionMonitor() {
        // The same ConnectionDetailsManager as connectionDetailsManager().
        return connectionDetailsManagerProvider.get();
    }

    @Override
    public ProtectionStatusSource getProtectionStatus() {
        // The same ProtectionStatusSource as getRedirectController().
        return protectionStatusProvider.get();
    }

    @Override
    public app.report.events.ReportTarget getStatusReporter() {
        // The ReporterFactory from subscriptionRepositoryProvider, returned as a ReportTarget.
        return subscriptionRepositoryProvider.get();
    }

    @Override
    public app.net.callbacks.Connector getHttpClient() {
        // The Connector that apiClient and authApiClient were built with, so callers share their
        // message factory.
        return protocolMessageFactoryProvider.get();
    }

    @Override
    public ProtectionStatus getRedirectObserver() {
        // The same ProtectionStatus as protectionController().
        return protectionControllerProvider.get();
    }

    @Override
    public app.prefs.RedirectStateListener getRedirectTracker() {
        // Reads the memoised PathManager implementation directly rather than the
        // ConnectionController wrapper; every call returns the same object.
        return pathManagerImplProvider.get();
    }

    @Override
    public ClientInfo getBaseComponent() {
        // The same ClientInfo as clientContext().
        return clientContextProvider.get();
    }

    /** The live states that the start sets (CacheUtilities.initializeComponent): one per component. */
    public final com.app.di.PrefStore livePrefStore = new com.app.di.PrefStore();

    /**
     * com.app.di.PrefStore is a different type from the imported app.prefs PrefStore, which is why
     * it is fully qualified. Each call returns the single instance held in the final field.
     */
    @Override
    public com.app.di.PrefStore getPrefStore() {
        return livePrefStore;
    }

    /**
     * Each call wraps the memoised Context in a new LoggedContextHolder, so two calls give two
     * holders over one Context.
     */
    @Override
    public app.di.LoggedContextHolder getLogging() {
        return new app.di.LoggedContextHolder(contextProvider.get());
    }

    /**
     * Delegates, so both entry points always fill the same fields of SettingsFragment.
     */
    @Override
    public void injectLanriLixSettings(app.debug.stats.SettingsFragment fragment) {
        injectSettingsFragment(fragment);
    }

    /**
     * Passing the fragment to injectSafeWebHandler compiles only because SafeWebSettingsFragment
     * is a FeatureSettingsFragment. It gets the four card fields, then webApiClient from the JSON
     * parser.
     */
    @Override
    public void injectSafeWebController(app.settings.feature2.SafeWebSettingsFragment fragment) {
        injectSafeWebHandler(fragment);
        fragment.webApiClient = jsonParserProvider.get();
    }

    // These three screens declare no injected members.
    @Override
    public void injectSafeWebSettings(app.settings.feature2.SecureWifiSettingsFragment fragment) {
        // Delegates to the card injector, so this fragment gets exactly the four card fields.
        injectSafeWebHandler(fragment);
    }

    @Override
    public void injectSafeWebFilter(app.settings.feature2.BondingSettingsFragment fragment) {
        // Delegates to the card injector, so this fragment gets exactly the four card fields.
        injectSafeWebHandler(fragment);
    }

    @Override
    public void injectSafeWebReceiver(app.settings.feature2.DataSavingsSettingsFragment fragment) {
        // Delegates to the card injector, so this fragment gets exactly the four card fields.
        injectSafeWebHandler(fragment);
    }
}

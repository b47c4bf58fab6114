package app.core.engine;

import android.content.Context;

import app.account.match.ProxyService;
import app.bandwidth.NetworkRestrictions;
import app.cache.CompressionProxyState;
import app.cache.ConnectionDetailsManager;
import app.cache.forwarding.DataCompressionListener;
import app.cache.forwarding.DataCompressionProber;
import app.cache.forwarding.ProxyResolver;
import app.cache.forwarding.ProxySession;
import app.cache.manager.ConnectionStateListener;
import app.cache.manager.NetworkController;
import app.cache.manager.NetworkStateController;
import app.cache.manager.ProxyControlBase;
import app.cache.manager.SessionContext;
import app.cache.reader.StampProvider;
import app.cache.usage.AgentSettingsStore;
import app.cache.usage.CacheService2;
import app.cache.usage.ConnectionStats;
import app.cache.usage.QuotaTracker;
import app.cache.usage.ResponseHandler;
import app.cache.usage.SettingsReader;
import app.di.AppModule;
import app.di.TrafficDispatcher;
import app.engine.service.control.ProxyServiceManager;
import app.net.stats.ProcNetUidResolver;
import app.prefs.NetworkPolicy;
import app.prefs.PreferencesApi;
import com.velledex.common.config.DataCompressionProxyManager;
import f.g.q.j.database.DaoProvider;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides the proxy platform: the engine's session callbacks (TrafficDispatcher). The proc reader
 * resolves a connection's app, the proxy service manager takes the blocked-app reports, the user
 * statistics DAO comes from the data usage database, the quota notices go out through a session
 * context on the app context, and the auth manager filters addresses.
 */
@DaggerGenerated
public final class MobolizeModule_ProvideProxyPlatformFactory implements Factory<ProxySession> {
  public final AppModule module;
  public final Provider<Context> contextProvider;
  public final Provider<NetworkController> clientControllerProvider;
  public final Provider<CompressionProxyState> cacheEngineContextProvider;
  public final Provider<DataCompressionProxyManager> dcpManagerProvider;
  public final Provider<ConnectionDetailsManager> connectionDetailsManagerProvider;
  public final Provider<CacheService2> bitrateManagerProvider;
  public final Provider<ConnectionStats> connectionClassManagerProvider;
  public final Provider<ProcNetUidResolver> procReaderProvider;
  public final Provider<ProxyServiceManager> proxyServiceManagerProvider;
  public final Provider<NetworkStateController> serviceManagerStateProvider;
  public final Provider<PreferencesApi> prefsProvider;
  public final Provider<DaoProvider> dataUsageDataSourceFactoryProvider;
  public final Provider<DataCompressionProber> dcpProbeProvider;
  public final Provider<ConnectionStateListener> dcpLauncherProvider;
  public final Provider<ProxyResolver> dcpTestResultsProvider;
  public final Provider<DataCompressionListener> dcpNotificationStateProvider;
  public final Provider<SettingsReader> telephonyManagerProvider;
  public final Provider<NetworkPolicy> effectiveOptimizationLevelProvider;
  public final Provider<NetworkRestrictions> networkChangeMonitorProvider;
  public final Provider<QuotaTracker> dataUsageMonitorProvider;
  public final Provider<StampProvider> timerFactoryProvider;
  public final Provider<AgentSettingsStore> ssidPreferencesProvider;
  public final Provider<ProxyService> authManagerProvider;
  public final Provider<ResponseHandler> eventBusProvider;
  public final Provider<ProxyControlBase> uiHelperProvider;

  /**
   * Only stores the 25 providers; none is resolved until get(), so constructing this factory
   * creates no dependency.
   */
  public MobolizeModule_ProvideProxyPlatformFactory(AppModule module, Provider<Context> contextProvider,
      Provider<NetworkController> clientControllerProvider, Provider<CompressionProxyState> cacheEngineContextProvider,
      Provider<DataCompressionProxyManager> dcpManagerProvider,
      Provider<ConnectionDetailsManager> connectionDetailsManagerProvider, Provider<CacheService2> bitrateManagerProvider,
      Provider<ConnectionStats> connectionClassManagerProvider, Provider<ProcNetUidResolver> procReaderProvider,
      Provider<ProxyServiceManager> proxyServiceManagerProvider,
      Provider<NetworkStateController> serviceManagerStateProvider, Provider<PreferencesApi> prefsProvider,
      Provider<DaoProvider> dataUsageDataSourceFactoryProvider, Provider<DataCompressionProber> dcpProbeProvider,
      Provider<ConnectionStateListener> dcpLauncherProvider, Provider<ProxyResolver> dcpTestResultsProvider,
      Provider<DataCompressionListener> dcpNotificationStateProvider, Provider<SettingsReader> telephonyManagerProvider,
      Provider<NetworkPolicy> effectiveOptimizationLevelProvider,
      Provider<NetworkRestrictions> networkChangeMonitorProvider, Provider<QuotaTracker> dataUsageMonitorProvider,
      Provider<StampProvider> timerFactoryProvider, Provider<AgentSettingsStore> ssidPreferencesProvider,
      Provider<ProxyService> authManagerProvider, Provider<ResponseHandler> eventBusProvider,
      Provider<ProxyControlBase> uiHelperProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.clientControllerProvider = clientControllerProvider;
    this.cacheEngineContextProvider = cacheEngineContextProvider;
    this.dcpManagerProvider = dcpManagerProvider;
    this.connectionDetailsManagerProvider = connectionDetailsManagerProvider;
    this.bitrateManagerProvider = bitrateManagerProvider;
    this.connectionClassManagerProvider = connectionClassManagerProvider;
    this.procReaderProvider = procReaderProvider;
    this.proxyServiceManagerProvider = proxyServiceManagerProvider;
    this.serviceManagerStateProvider = serviceManagerStateProvider;
    this.prefsProvider = prefsProvider;
    this.dataUsageDataSourceFactoryProvider = dataUsageDataSourceFactoryProvider;
    this.dcpProbeProvider = dcpProbeProvider;
    this.dcpLauncherProvider = dcpLauncherProvider;
    this.dcpTestResultsProvider = dcpTestResultsProvider;
    this.dcpNotificationStateProvider = dcpNotificationStateProvider;
    this.telephonyManagerProvider = telephonyManagerProvider;
    this.effectiveOptimizationLevelProvider = effectiveOptimizationLevelProvider;
    this.networkChangeMonitorProvider = networkChangeMonitorProvider;
    this.dataUsageMonitorProvider = dataUsageMonitorProvider;
    this.timerFactoryProvider = timerFactoryProvider;
    this.ssidPreferencesProvider = ssidPreferencesProvider;
    this.authManagerProvider = authManagerProvider;
    this.eventBusProvider = eventBusProvider;
    this.uiHelperProvider = uiHelperProvider;
  }

  /**
   * Every call resolves all providers and builds a new TrafficDispatcher. Nothing is cached here,
   * so a second call gets a second dispatcher and a second SessionContext.
   */
  @Override
  public ProxySession get() {
    // The context is resolved once and passed both to the dispatcher and to the new
    // SessionContext. The two therefore share one Context object, even if the provider would
    // return a different one on a later call.
    Context context = contextProvider.get();
    // Arguments are evaluated left to right, so the providers are called in the order listed.
    // getHeaderDao() runs while the arguments are built, so a null from the DAO factory provider
    // throws NullPointerException before the dispatcher exists. Only the finished dispatcher goes
    // through the null check.
    return Preconditions.checkNotNullFromProvides(new TrafficDispatcher(context, clientControllerProvider.get(),
        cacheEngineContextProvider.get(), dcpManagerProvider.get(), connectionDetailsManagerProvider.get(),
        bitrateManagerProvider.get(), connectionClassManagerProvider.get(), procReaderProvider.get(),
        proxyServiceManagerProvider.get(), serviceManagerStateProvider.get(), prefsProvider.get(),
        dataUsageDataSourceFactoryProvider.get().getHeaderDao(), dcpProbeProvider.get(), dcpLauncherProvider.get(),
        dcpTestResultsProvider.get(), dcpNotificationStateProvider.get(), telephonyManagerProvider.get(),
        effectiveOptimizationLevelProvider.get(), networkChangeMonitorProvider.get(), new SessionContext(context),
        dataUsageMonitorProvider.get(), timerFactoryProvider.get(), ssidPreferencesProvider.get(),
        authManagerProvider.get(), eventBusProvider.get(), uiHelperProvider.get()));
  }
}

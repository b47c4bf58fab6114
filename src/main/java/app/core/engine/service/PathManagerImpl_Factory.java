package app.core.engine.service;

import android.content.Context;
import app.cache.CompressionProxyState;
import app.cache.ConnectionDetailsManager;
import app.cache.manager.PathManager;
import app.cache.manager.ProxyControlBase;
import app.cache.manager.ProxyStateListener;
import app.cache.manager.StatusReporter;
import app.cache.usage.AgentSettingsStore;
import app.cache.usage.ResponseHandler;
import app.console.DnsStatsTracker;
import app.di.ProxyController;
import app.prefs.NetworkPolicy;
import app.prefs.PreferencesApi;
import f.g.q.client.ClientInfo;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Creates the path manager on every get().
 */
@DaggerGenerated
public final class PathManagerImpl_Factory implements Factory {
  public final Provider<Context> contextProvider;

  public final Provider<PreferencesApi> prefsProvider;

  public final Provider<ProxyControlBase> uiHelperProvider;

  public final Provider<ResponseHandler> eventBusProvider;

  public final Provider<ConnectionDetailsManager> connectionDetailsProvider;

  public final Provider<CompressionProxyState> compressionStateProvider;

  public final Provider<NetworkPolicy> networkPolicyProvider;

  public final Provider<ClientInfo> clientInfoProvider;

  public final Provider<AgentSettingsStore> ssidPreferencesProvider;

  /**
   * The platform restrictions reach PathManager through the ProxyStateListener interface, which
   * PlatformRestrictionsImpl implements.
   */
  public final Provider<ProxyStateListener> platformRestrictionsProvider;

  public final Provider<StatusReporter> statHandlerProvider;

  public final Provider<DnsStatsTracker> dnsStatsTrackerProvider;

  public final Provider<ProxyController> featureManagerProvider;

  /**
   * The constructor only stores the thirteen providers. Each is resolved on every get(), so each
   * PathManager gets whatever instance every provider yields at that moment.
   */
  public PathManagerImpl_Factory(Provider<Context> contextProvider, Provider<PreferencesApi> prefsProvider, Provider<ProxyControlBase> uiHelperProvider, Provider<ResponseHandler> eventBusProvider, Provider<ConnectionDetailsManager> connectionDetailsProvider, Provider<CompressionProxyState> compressionStateProvider, Provider<NetworkPolicy> networkPolicyProvider, Provider<ClientInfo> clientInfoProvider, Provider<AgentSettingsStore> ssidPreferencesProvider, Provider<ProxyStateListener> platformRestrictionsProvider, Provider<StatusReporter> statHandlerProvider, Provider<DnsStatsTracker> dnsStatsTrackerProvider, Provider<ProxyController> featureManagerProvider) {
    this.contextProvider = contextProvider;
    this.prefsProvider = prefsProvider;
    this.uiHelperProvider = uiHelperProvider;
    this.eventBusProvider = eventBusProvider;
    this.connectionDetailsProvider = connectionDetailsProvider;
    this.compressionStateProvider = compressionStateProvider;
    this.networkPolicyProvider = networkPolicyProvider;
    this.clientInfoProvider = clientInfoProvider;
    this.ssidPreferencesProvider = ssidPreferencesProvider;
    this.platformRestrictionsProvider = platformRestrictionsProvider;
    this.statHandlerProvider = statHandlerProvider;
    this.dnsStatsTrackerProvider = dnsStatsTrackerProvider;
    this.featureManagerProvider = featureManagerProvider;
  }

  @Override
  public Object get() {
    // The argument order must match PathManager's constructor: context, preferences, UI helper,
    // event bus, connection details, compression state, network policy, client info, SSID
    // preferences, platform restrictions, stat handler, DNS stats, feature manager.
    return new PathManager(contextProvider.get(), prefsProvider.get(), uiHelperProvider.get(),
        eventBusProvider.get(), connectionDetailsProvider.get(), compressionStateProvider.get(),
        networkPolicyProvider.get(), clientInfoProvider.get(), ssidPreferencesProvider.get(),
        platformRestrictionsProvider.get(), statHandlerProvider.get(), dnsStatsTrackerProvider.get(),
        featureManagerProvider.get());
  }
}

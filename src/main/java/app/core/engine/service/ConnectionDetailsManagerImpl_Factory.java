package app.core.engine.service;

import android.content.Context;
import app.cache.CompressionProxyState;
import app.cache.forwarding.DataCompressionListener;
import app.cache.manager.ProxyConnectionManager;
import app.cache.manager.ProxyControlBase;
import app.cache.usage.ConnectionStats;
import app.cache.usage.ResponseHandler;
import app.console.ConnectionState;
import app.prefs.NetworkPolicy;
import app.prefs.PreferencesApi;
import com.velledex.common.config.DataCompressionProxyManager;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Creates the connection details manager on every get().
 */
@DaggerGenerated
public final class ConnectionDetailsManagerImpl_Factory implements Factory {
  public final Provider<Context> contextProvider;

  public final Provider<CompressionProxyState> stateProvider;

  public final Provider<ConnectionState> connectionStateProvider;

  public final Provider<PreferencesApi> prefsProvider;

  public final Provider<ConnectionStats> statsProvider;

  public final Provider<DataCompressionListener> listenerProvider;

  public final Provider<NetworkPolicy> policyProvider;

  public final Provider<DataCompressionProxyManager> dcpManagerProvider;

  public final Provider<ProxyControlBase> proxyControlProvider;

  public final Provider<ResponseHandler> eventBusProvider;

  public ConnectionDetailsManagerImpl_Factory(Provider<Context> contextProvider, Provider<CompressionProxyState> stateProvider, Provider<ConnectionState> connectionStateProvider, Provider<PreferencesApi> prefsProvider, Provider<ConnectionStats> statsProvider, Provider<DataCompressionListener> listenerProvider, Provider<NetworkPolicy> policyProvider, Provider<DataCompressionProxyManager> dcpManagerProvider, Provider<ProxyControlBase> proxyControlProvider, Provider<ResponseHandler> eventBusProvider) {
    this.contextProvider = contextProvider;
    this.stateProvider = stateProvider;
    this.connectionStateProvider = connectionStateProvider;
    this.prefsProvider = prefsProvider;
    this.statsProvider = statsProvider;
    this.listenerProvider = listenerProvider;
    this.policyProvider = policyProvider;
    this.dcpManagerProvider = dcpManagerProvider;
    this.proxyControlProvider = proxyControlProvider;
    this.eventBusProvider = eventBusProvider;
  }

  @Override
  public Object get() {
    return new ProxyConnectionManager(contextProvider.get(), stateProvider.get(), connectionStateProvider.get(),
        prefsProvider.get(), statsProvider.get(), listenerProvider.get(), policyProvider.get(), dcpManagerProvider.get(),
        proxyControlProvider.get(), eventBusProvider.get());
  }
}

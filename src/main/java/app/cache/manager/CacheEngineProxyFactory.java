/*
 * A Dagger factory that keeps one provider per CacheEngineProxy constructor argument. On each
 * get() it asks every provider for a value and builds a new CacheEngineProxy from them. The
 * factory caches nothing, so two get() calls return two separate instances, though the providers
 * may hand back shared values.
 */
package app.cache.manager;

import android.content.Context;

import app.cache.CompressionProxyState;
import app.cache.forwarding.ProxyResolver;
import app.cache.usage.AgentSettingsStore;
import app.di.ProxyController;
import app.prefs.NetworkPolicy;
import app.prefs.PreferencesApi;

import com.velledex.common.config.DataCompressionProxyManager;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import javax.inject.Provider;

@DaggerGenerated
public final class CacheEngineProxyFactory implements Factory {
  public final Provider<Context> contextProvider;

  public final Provider<CompressionProxyState> configProvider;

  public final Provider<PreferencesApi> dataStoreProvider;

  public final Provider<DataCompressionProxyManager> proxyManagerProvider;

  public final Provider<NetworkPolicy> settingsProvider;

  public final Provider<ProxyResolver> zoneProvider;

  public final Provider<AgentSettingsStore> networkProvider;

  public final Provider<ManualModeController> taskProvider;

  public final Provider<ProxyController> sessionProvider;

  /**
   * Only stores the providers; none is called until get(), so building the factory resolves no
   * dependencies.
   */
  public CacheEngineProxyFactory(
      Provider<Context> contextProvider,
      Provider<CompressionProxyState> configProvider,
      Provider<PreferencesApi> dataStoreProvider,
      Provider<DataCompressionProxyManager> proxyManagerProvider,
      Provider<NetworkPolicy> settingsProvider,
      Provider<ProxyResolver> zoneProvider,
      Provider<AgentSettingsStore> networkProvider,
      Provider<ManualModeController> taskProvider,
      Provider<ProxyController> sessionProvider) {
    this.contextProvider = contextProvider;
    this.configProvider = configProvider;
    this.dataStoreProvider = dataStoreProvider;
    this.proxyManagerProvider = proxyManagerProvider;
    this.settingsProvider = settingsProvider;
    this.zoneProvider = zoneProvider;
    this.networkProvider = networkProvider;
    this.taskProvider = taskProvider;
    this.sessionProvider = sessionProvider;
  }

  @Override
  public Object get() {
    // Values are passed in the constructor's parameter order, and the field names do not match the
    // parameter names (configProvider feeds the CompressionProxyState), so match by type, not by
    // name, if the constructor changes.
    return new CacheEngineProxy(
        contextProvider.get(),
        configProvider.get(),
        dataStoreProvider.get(),
        proxyManagerProvider.get(),
        settingsProvider.get(),
        zoneProvider.get(),
        networkProvider.get(),
        taskProvider.get(),
        sessionProvider.get());
  }
}

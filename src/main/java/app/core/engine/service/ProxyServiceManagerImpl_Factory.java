package app.core.engine.service;

import android.content.Context;
import app.cache.CompressionProxyState;
import app.cache.forwarding.ProxyResolver;
import app.cache.manager.CacheEngineProxy;
import app.cache.manager.ManualModeController;
import app.cache.usage.AgentSettingsStore;
import app.di.ProxyController;
import app.prefs.NetworkPolicy;
import app.prefs.PreferencesApi;
import com.velledex.common.config.DataCompressionProxyManager;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Creates the proxy service manager on every get().
 */
@DaggerGenerated
public final class ProxyServiceManagerImpl_Factory implements Factory {
  public final Provider<Context> contextProvider;

  public final Provider<CompressionProxyState> stateProvider;

  public final Provider<PreferencesApi> prefsProvider;

  public final Provider<DataCompressionProxyManager> dcpManagerProvider;

  public final Provider<NetworkPolicy> policyProvider;

  public final Provider<ProxyResolver> testResultsProvider;

  public final Provider<AgentSettingsStore> ssidPreferencesProvider;

  public final Provider<ManualModeController> manualModeProvider;

  public final Provider<ProxyController> featureManagerProvider;

  public ProxyServiceManagerImpl_Factory(Provider<Context> contextProvider, Provider<CompressionProxyState> stateProvider, Provider<PreferencesApi> prefsProvider, Provider<DataCompressionProxyManager> dcpManagerProvider, Provider<NetworkPolicy> policyProvider, Provider<ProxyResolver> testResultsProvider, Provider<AgentSettingsStore> ssidPreferencesProvider, Provider<ManualModeController> manualModeProvider, Provider<ProxyController> featureManagerProvider) {
    this.contextProvider = contextProvider;
    this.stateProvider = stateProvider;
    this.prefsProvider = prefsProvider;
    this.dcpManagerProvider = dcpManagerProvider;
    this.policyProvider = policyProvider;
    this.testResultsProvider = testResultsProvider;
    this.ssidPreferencesProvider = ssidPreferencesProvider;
    this.manualModeProvider = manualModeProvider;
    this.featureManagerProvider = featureManagerProvider;
  }

  @Override
  public Object get() {
    return new CacheEngineProxy(contextProvider.get(), stateProvider.get(), prefsProvider.get(), dcpManagerProvider.get(),
        policyProvider.get(), testResultsProvider.get(), ssidPreferencesProvider.get(), manualModeProvider.get(),
        featureManagerProvider.get());
  }
}

package app.core.engine.service;

import android.content.Context;
import app.cache.CompressionProxyState;
import app.cache.forwarding.ProxyResolver;
import app.cache.manager.DataCompressionController;
import app.cache.manager.ManualModeController;
import app.cache.usage.AgentSettingsStore;
import app.prefs.NetworkPolicy;
import app.prefs.PreferencesApi;
import com.velledex.common.config.DataCompressionProxyManager;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Creates the compression proxy's notification state on every get().
 */
@DaggerGenerated
public final class DcpNotificationStateImpl_Factory implements Factory {
  public final Provider<Context> contextProvider;

  public final Provider<ProxyResolver> testResultsProvider;

  public final Provider<PreferencesApi> prefsProvider;

  public final Provider<CompressionProxyState> stateProvider;

  public final Provider<DataCompressionProxyManager> dcpManagerProvider;

  public final Provider<NetworkPolicy> policyProvider;

  public final Provider<ManualModeController> manualModeProvider;

  public final Provider<AgentSettingsStore> ssidPreferencesProvider;

  public DcpNotificationStateImpl_Factory(Provider<Context> contextProvider, Provider<ProxyResolver> testResultsProvider, Provider<PreferencesApi> prefsProvider, Provider<CompressionProxyState> stateProvider, Provider<DataCompressionProxyManager> dcpManagerProvider, Provider<NetworkPolicy> policyProvider, Provider<ManualModeController> manualModeProvider, Provider<AgentSettingsStore> ssidPreferencesProvider) {
    this.contextProvider = contextProvider;
    this.testResultsProvider = testResultsProvider;
    this.prefsProvider = prefsProvider;
    this.stateProvider = stateProvider;
    this.dcpManagerProvider = dcpManagerProvider;
    this.policyProvider = policyProvider;
    this.manualModeProvider = manualModeProvider;
    this.ssidPreferencesProvider = ssidPreferencesProvider;
  }

  @Override
  public Object get() {
    return new DataCompressionController(contextProvider.get(), testResultsProvider.get(), prefsProvider.get(),
        stateProvider.get(), dcpManagerProvider.get(), policyProvider.get(), manualModeProvider.get());
  }
}

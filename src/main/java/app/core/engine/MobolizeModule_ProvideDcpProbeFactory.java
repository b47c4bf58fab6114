package app.core.engine;

import app.cache.CompressionProxyState;
import app.cache.forwarding.DataCompressionProber;
import app.cache.forwarding.ProxyResolver;
import app.cache.manager.DataCompressionController;
import app.cache.usage.AgentSettingsStore;
import app.di.AppModule;
import app.prefs.NetworkPolicy;
import app.prefs.PreferencesApi;
import auth.proxy.ClientAuthSource;
import com.velledex.common.config.DataCompressionProxyManager;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides the probe of the data compression proxy.
 */
@DaggerGenerated
public final class MobolizeModule_ProvideDcpProbeFactory implements Factory {
  public final AppModule module;

  /**
   * The state wraps its own dcpManagerProvider.get(). Unless the manager binding is scoped, the
   * state's manager and the one passed to the probe can be different objects.
   */
  public final Provider<CompressionProxyState> stateProvider;

  public final Provider<PreferencesApi> prefsProvider;

  public final Provider<ProxyResolver> testResultsProvider;

  public final Provider<DataCompressionController> notificationStateProvider;

  public final Provider<DataCompressionProxyManager> dcpManagerProvider;

  public final Provider<NetworkPolicy> policyProvider;

  /**
   * Only the result of getNames() reaches the probe. It is read once, when the probe is built; the
   * store itself is not passed.
   */
  public final Provider<AgentSettingsStore> ssidPreferencesProvider;

  public final Provider<ClientAuthSource> authProvider;

  /**
   * The constructor arguments are positional. Among them the literal false is fixed here, not
   * injected, so the order must match DataCompressionProber's constructor.
   */
  public MobolizeModule_ProvideDcpProbeFactory(AppModule module, Provider<CompressionProxyState> stateProvider, Provider<PreferencesApi> prefsProvider, Provider<ProxyResolver> testResultsProvider, Provider<DataCompressionController> notificationStateProvider, Provider<DataCompressionProxyManager> dcpManagerProvider, Provider<NetworkPolicy> policyProvider, Provider<AgentSettingsStore> ssidPreferencesProvider, Provider<ClientAuthSource> authProvider) {
    this.module = module;
    this.stateProvider = stateProvider;
    this.prefsProvider = prefsProvider;
    this.testResultsProvider = testResultsProvider;
    this.notificationStateProvider = notificationStateProvider;
    this.dcpManagerProvider = dcpManagerProvider;
    this.policyProvider = policyProvider;
    this.ssidPreferencesProvider = ssidPreferencesProvider;
    this.authProvider = authProvider;
  }

  @Override
  public Object get() {
    // A background probe: it reports its result to the notification state without the "done" notice that a
    // probe of the test URL gives (DcpEnableTask sets that one); errors go to the SSID preferences' callback.
    return Preconditions.checkNotNullFromProvides(new DataCompressionProber(stateProvider.get(), prefsProvider.get(),
        testResultsProvider.get(), notificationStateProvider.get(), dcpManagerProvider.get(), policyProvider.get(), false,
        ssidPreferencesProvider.get().getNames(), authProvider.get()));
  }
}

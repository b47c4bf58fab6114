/*
 * Builds a DataCompressionController for Dagger. Seven providers feed the controller's
 * constructor, and the AgentSettingsStore provider is assigned to its quotaPolicy field after
 * construction. Each get() call reads every provider again and returns a new controller instance.
 */
package app.cache.manager;

import android.content.Context;

import com.velledex.common.config.DataCompressionProxyManager;

import app.cache.CompressionProxyState;
import app.cache.forwarding.ProxyResolver;
import app.cache.usage.AgentSettingsStore;
import app.prefs.NetworkPolicy;
import app.prefs.PreferencesApi;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import javax.inject.Provider;

@DaggerGenerated
public final class DataCompressionControllerFactory implements Factory {
    public final Provider<AgentSettingsStore> accessPointProvider;
    public final Provider<ProxyResolver> configProvider;
    public final Provider<CompressionProxyState> connectionProvider;
    public final Provider<Context> contextProvider;
    public final Provider<DataCompressionProxyManager> dcpManagerProvider;
    public final Provider<PreferencesApi> settingsProvider;
    public final Provider<ManualModeController> sessionProvider;
    public final Provider<NetworkPolicy> stateProvider;

    /**
     * Parameters are stored by position. Their order (context, resolver, preferences, state, proxy
     * manager, policy, manual mode, settings store) differs from the field declaration order
     * above, so a generated call site must follow this signature.
     */
    public DataCompressionControllerFactory(Provider<Context> provider, Provider<ProxyResolver> provider2, Provider<PreferencesApi> provider3, Provider<CompressionProxyState> provider4, Provider<DataCompressionProxyManager> provider5, Provider<NetworkPolicy> provider6, Provider<ManualModeController> provider7, Provider<AgentSettingsStore> provider8) {
        this.contextProvider = provider;
        this.configProvider = provider2;
        this.settingsProvider = provider3;
        this.connectionProvider = provider4;
        this.dcpManagerProvider = provider5;
        this.stateProvider = provider6;
        this.sessionProvider = provider7;
        this.accessPointProvider = provider8;
    }

    @Override // javax.inject.Provider
    public Object get() {
        // The argument order must match the DataCompressionController constructor exactly. The
        // settings store is left out here because it is not a constructor parameter.
        DataCompressionController controller = new DataCompressionController(this.contextProvider.get(), this.configProvider.get(), this.settingsProvider.get(), this.connectionProvider.get(), this.dcpManagerProvider.get(), this.stateProvider.get(), this.sessionProvider.get());
        // quotaPolicy is filled after construction. Anything the constructor does cannot see it
        // yet, and the controller is only complete once this line has run.
        controller.quotaPolicy = this.accessPointProvider.get();
        return controller;
    }
}

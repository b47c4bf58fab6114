/*
 * Dagger factory that assembles a DcpEnableTask from eight provided dependencies and returns it as
 * the ConnectionStateListener. No instance is kept between calls, so every get() produces a
 * separate task, and the eight providers decide which of its collaborators are shared.
 */
package app.di;

import auth.proxy.ClientAuthSource;
import app.cache.CompressionProxyState;
import app.cache.manager.ConnectionStateListener;
import app.cache.forwarding.DcpEnableTask;
import app.cache.forwarding.DataCompressionListener;
import app.cache.forwarding.ProxyResolver;
import app.prefs.NetworkPolicy;
import app.prefs.PreferencesApi;
import app.cache.usage.AgentSettingsStore;

import com.velledex.common.config.DataCompressionProxyManager;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Dagger factory that provides the ConnectionStateListener binding, implemented by
 * DcpEnableTask.
 */
@DaggerGenerated
public final class ProxyManagerFactory implements Factory<ConnectionStateListener> {
    public final AppModule module;

    /**
     * Go by type, not field name: settingsProvider supplies the CompressionProxyState,
     * serviceProvider the NetworkPolicy, statusProvider the AgentSettingsStore, networkProvider
     * the ProxyResolver, stateProvider the DataCompressionListener and listenerProvider the
     * ClientAuthSource.
     */
    public final Provider<CompressionProxyState> settingsProvider;

    public final Provider<PreferencesApi> clockProvider;

    /**
     * This is the one dependency from the common config package; it becomes the third
     * DcpEnableTask argument.
     */
    public final Provider<DataCompressionProxyManager> proxyManagerProvider;

    public final Provider<NetworkPolicy> serviceProvider;

    public final Provider<AgentSettingsStore> statusProvider;

    public final Provider<ProxyResolver> networkProvider;

    public final Provider<DataCompressionListener> stateProvider;

    public final Provider<ClientAuthSource> listenerProvider;

    /**
     * The parameter order here matches both the field list and the order in which get() passes
     * values to DcpEnableTask.
     */
    public ProxyManagerFactory(
            AppModule module,
            Provider<CompressionProxyState> settingsProvider,
            Provider<PreferencesApi> clockProvider,
            Provider<DataCompressionProxyManager> proxyManagerProvider,
            Provider<NetworkPolicy> serviceProvider,
            Provider<AgentSettingsStore> statusProvider,
            Provider<ProxyResolver> networkProvider,
            Provider<DataCompressionListener> stateProvider,
            Provider<ClientAuthSource> listenerProvider) {
        // The constructor only assigns fields and calls no provider, so dependencies are resolved
        // only when get() runs.
        this.module = module;
        this.settingsProvider = settingsProvider;
        this.clockProvider = clockProvider;
        this.proxyManagerProvider = proxyManagerProvider;
        this.serviceProvider = serviceProvider;
        this.statusProvider = statusProvider;
        this.networkProvider = networkProvider;
        this.stateProvider = stateProvider;
        this.listenerProvider = listenerProvider;
    }

    /**
     * Each call resolves all eight providers and builds a new DcpEnableTask.
     */
    @Override
    public ConnectionStateListener get() {
        // Providers are called in the same order as the constructor arguments; if one throws, the
        // later ones are not called and no task is created.
        CompressionProxyState settings = settingsProvider.get();
        PreferencesApi clock = clockProvider.get();
        DataCompressionProxyManager proxyManager = proxyManagerProvider.get();
        NetworkPolicy serverManager = serviceProvider.get();
        AgentSettingsStore settingsStore = statusProvider.get();
        ProxyResolver networkMonitor = networkProvider.get();
        DataCompressionListener compressionListener = stateProvider.get();
        ClientAuthSource listener = listenerProvider.get();
        // The arguments are positional and their types are all distinct. Reordering them must
        // match the DcpEnableTask constructor.
        return Preconditions.checkNotNullFromProvides(new DcpEnableTask(settings, clock, proxyManager,
                serverManager, settingsStore, networkMonitor, compressionListener, listener));
    }
}

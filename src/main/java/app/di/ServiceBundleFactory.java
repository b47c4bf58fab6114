/*
 * Dagger factory for ProxyServiceController. It holds twenty providers, calls each one once per
 * get, and passes the results to the controller's constructor in the order the fields are
 * declared. Unlike the module-backed factories, it keeps no AppModule and applies no null check,
 * since a constructor result is never null.
 */
package app.di;

import android.content.Context;

import app.cache.usage.AgentSettingsStore;
import app.cache.usage.CacheBackend;
import app.cache.usage.CacheService2;
import app.report.events.ReportEventListener;
import app.cache.manager.ConnectionStateListener;
import app.cache.manager.NetworkStateController;
import app.cache.manager.ProxyControlBase;
import app.cache.manager.ProxyStateListener;
import app.cache.forwarding.ConnectionController;
import app.cache.forwarding.DataCompressionListener;
import app.prefs.NetworkPolicy;
import app.prefs.PrefStore;
import app.prefs.PreferencesApi;
import app.cache.reader.StampProvider;
import app.cache.CompressionProxyState;
import f.g.q.client.ClientInfo;
import f.g.q.j.database.DaoProvider;

import com.velledex.common.config.DataCompressionProxyManager;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import javax.inject.Provider;

@DaggerGenerated
public final class ServiceBundleFactory implements Factory {


    /**
     * This is argument 1; the position of each provider in the constructor call is fixed, so the
     * field order here mirrors it.
     */
    public final Provider<Context> contextProvider;

    /**
     * This is argument 2. Argument 3 comes from rawStoreProvider, so the controller receives both
     * a PreferencesApi and a PrefStore.
     */
    public final Provider<PreferencesApi> settingsProvider;

    public final Provider<PrefStore> rawStoreProvider;

    public final Provider<CompressionProxyState> cacheConfigProvider;

    /**
     * This is argument 5, the same DataCompressionProxyManager type that GlobalConfigUpdater and
     * SettingsUpdater call updateDcpConfig on.
     */
    public final Provider<DataCompressionProxyManager> dcpManagerProvider;

    /**
     * This is argument 6, typed DaoProvider; the field name does not describe that type.
     */
    public final Provider<DaoProvider> clientConfigProvider;

    public final Provider<CacheService2> protocolProvider;

    public final Provider<DataCompressionListener> networkProvider;

    /**
     * This is argument 9, typed NetworkPolicy.
     */
    public final Provider<NetworkPolicy> timerProvider;

    public final Provider<NetworkStateController> sessionProvider;

    public final Provider<ConnectionController> deviceInfoProvider;

    public final Provider<ConnectionStateListener> requestProvider;

    /**
     * This is argument 13, typed StampProvider.
     */
    public final Provider<StampProvider> eventProvider;

    public final Provider<CacheBackend> responseProvider;

    /**
     * This is argument 15, typed ProxyController, which is a different type from the
     * ProxyServiceController this factory returns.
     */
    public final Provider<ProxyController> appStateProvider;

    /**
     * This is argument 16, the same ProxyControlBase type that ParserServiceFactory passes to
     * createSpsAuthApi.
     */
    public final Provider<ProxyControlBase> taskProvider;

    /**
     * This is argument 17; ClientInfo is also consumed by ParserServiceFactory and
     * ResponseHandlerFactory.
     */
    public final Provider<ClientInfo> analyticsProvider;

    public final Provider<AgentSettingsStore> appInfoProvider;

    public final Provider<ProxyStateListener> reporterProvider;

    /**
     * This is argument 20, the last one, typed ReportEventListener.
     */
    public final Provider<ReportEventListener> userPrefsProvider;

    /**
     * The parameter order matches both the field order and the constructor call in get. A new
     * dependency must be added at the same position in all three places.
     */
    public ServiceBundleFactory(Provider<Context> contextProvider,
                                Provider<PreferencesApi> settingsProvider,
                                Provider<PrefStore> rawStoreProvider,
                                Provider<CompressionProxyState> cacheConfigProvider,
                                Provider<DataCompressionProxyManager> dcpManagerProvider,
                                Provider<DaoProvider> clientConfigProvider,
                                Provider<CacheService2> protocolProvider,
                                Provider<DataCompressionListener> networkProvider,
                                Provider<NetworkPolicy> timerProvider,
                                Provider<NetworkStateController> sessionProvider,
                                Provider<ConnectionController> deviceInfoProvider,
                                Provider<ConnectionStateListener> requestProvider,
                                Provider<StampProvider> eventProvider,
                                Provider<CacheBackend> responseProvider,
                                Provider<ProxyController> appStateProvider,
                                Provider<ProxyControlBase> taskProvider,
                                Provider<ClientInfo> analyticsProvider,
                                Provider<AgentSettingsStore> appInfoProvider,
                                Provider<ProxyStateListener> reporterProvider,
                                Provider<ReportEventListener> userPrefsProvider) {
        this.contextProvider = contextProvider;
        this.settingsProvider = settingsProvider;
        this.rawStoreProvider = rawStoreProvider;
        this.cacheConfigProvider = cacheConfigProvider;
        this.dcpManagerProvider = dcpManagerProvider;
        this.clientConfigProvider = clientConfigProvider;
        this.protocolProvider = protocolProvider;
        this.networkProvider = networkProvider;
        this.timerProvider = timerProvider;
        this.sessionProvider = sessionProvider;
        this.deviceInfoProvider = deviceInfoProvider;
        this.requestProvider = requestProvider;
        this.eventProvider = eventProvider;
        this.responseProvider = responseProvider;
        this.appStateProvider = appStateProvider;
        this.taskProvider = taskProvider;
        this.analyticsProvider = analyticsProvider;
        this.appInfoProvider = appInfoProvider;
        this.reporterProvider = reporterProvider;
        this.userPrefsProvider = userPrefsProvider;
    }

    @Override
    public Object get() {
        // Each provider is called in argument order, left to right, so any work a provider does
        // runs in that order. A new controller is built on every call.
        return new ProxyServiceController(contextProvider.get(),
                settingsProvider.get(),
                rawStoreProvider.get(),
                cacheConfigProvider.get(),
                dcpManagerProvider.get(),
                clientConfigProvider.get(),
                protocolProvider.get(),
                networkProvider.get(),
                timerProvider.get(),
                sessionProvider.get(),
                deviceInfoProvider.get(),
                requestProvider.get(),
                eventProvider.get(),
                responseProvider.get(),
                appStateProvider.get(),
                taskProvider.get(),
                analyticsProvider.get(),
                appInfoProvider.get(),
                reporterProvider.get(),
                userPrefsProvider.get());
    }
}

package app.di;

import android.content.Context;

import com.velledex.common.config.DataCompressionProxyManager;

import app.cache.CompressionProxyState;
import app.cache.forwarding.ConnectionController;
import app.cache.forwarding.DataCompressionListener;
import app.cache.manager.ConnectionStateListener;
import app.cache.manager.NetworkStateController;
import app.cache.manager.ProxyControlBase;
import app.cache.manager.ProxyStateListener;
import app.cache.manager.SettingsHandler;
import app.cache.reader.StampProvider;
import app.cache.usage.AgentSettingsStore;
import app.cache.usage.CacheBackend;
import app.cache.usage.CacheService2;
import app.prefs.NetworkPolicy;
import app.prefs.PrefKey;
import app.prefs.PrefStore;
import app.prefs.PreferencesApi;
import app.report.events.ReportEventListener;
import f.g.q.client.ClientInfo;
import f.g.q.j.database.DaoProvider;

/**
 * The app's preference-change listener: SettingsHandler with the app's own reactions to the
 * preference changes that it dispatches (registered on the event bus by the module).
 */
public class ProxyServiceController extends SettingsHandler {

    public final Context context;
    public final DataCompressionProxyManager dcpManager;
    public final DataCompressionListener compressionListener;
    public final NetworkPolicy networkPolicy;
    public final NetworkStateController stateController;
    public final ConnectionStateListener connectionStateListener;
    public final StampProvider stampProvider;
    public final ClientInfo clientInfo;
    public final AgentSettingsStore agentSettings;
    public final ProxyStateListener proxyState;

    public ProxyServiceController(Context context,
                                  PreferencesApi settings,
                                  PrefStore prefs,
                                  CompressionProxyState compressionController,
                                  DataCompressionProxyManager dcpManager,
                                  DaoProvider dataSources,
                                  CacheService2 connectionManager,
                                  DataCompressionListener compressionListener,
                                  NetworkPolicy networkPolicy,
                                  NetworkStateController stateController,
                                  ConnectionController wifiController,
                                  ConnectionStateListener connectionStateListener,
                                  StampProvider stampProvider,
                                  CacheBackend vpnStateManager,
                                  ProxyController vpnManager,
                                  ProxyControlBase notifier,
                                  ClientInfo clientInfo,
                                  AgentSettingsStore agentSettings,
                                  ProxyStateListener proxyState,
                                  ReportEventListener statsRecorder) {
        // Most of the dependencies go to SettingsHandler. The fields below hold the rest.
        super(vpnManager, prefs, settings, wifiController, compressionController, dataSources,
                connectionManager, vpnStateManager, notifier, statsRecorder);
        this.context = context;
        this.dcpManager = dcpManager;
        this.compressionListener = compressionListener;
        this.networkPolicy = networkPolicy;
        this.stateController = stateController;
        this.connectionStateListener = connectionStateListener;
        this.stampProvider = stampProvider;
        this.clientInfo = clientInfo;
        this.agentSettings = agentSettings;
        this.proxyState = proxyState;
    }

    /**
     * Every hook logs its name at debug level. Hooks that only log have no other effect here.
     */
    public void logChange(String hook) {
        log.debug("{}", hook);
    }

    /**
     * These overrides replace the SettingsHandler hooks. Since none calls super, whatever the base
     * does in them does not run.
     */
    @Override
    public void onVpnStarted() {
        logChange("onVpnStarted");
    }

    @Override
    public void onVpnStopped() {
        logChange("onVpnStopped");
    }

    /**
     * A network setting changed: the connection is checked again.
     */
    @Override
    public void onNetworkChanged() {
        logChange("onNetworkChanged");
        // The connection check is the only reaction to a network setting change here.
        connectionStateListener.onChanged(false, true);
    }

    /**
     * The enabled preference changed: the enabled state (and its feature events) follow it.
     */
    @Override
    public void onEnabledChanged() {
        // The new value is read only for the log line.
        logChange("onEnabledChanged: " + settings.getBoolean(PrefKey.ENABLED));
        // Clearing the cache is the only action this class takes on the enabled change.
        clearCache();
    }

    @Override
    public void onExclusionListChanged() {
        logChange("onExclusionListChanged");
    }

    @Override
    public void onThemeChanged() {
        logChange("onThemeChanged");
    }

    @Override
    public void onNotificationSettingsChanged() {
        logChange("onNotificationSettingsChanged");
    }

    @Override
    public void onLoggingChanged() {
        logChange("onLoggingChanged");
    }

    @Override
    public void onChartPreferenceChanged(PrefKey prefKey) {
        // The key says which chart preference changed, and it only goes to the log.
        logChange("onChartPreferenceChanged: " + prefKey);
    }

    @Override
    public void onNightModeChanged() {
        logChange("onNightModeChanged");
    }

    @Override
    public void onFooterPreferenceChanged() {
        logChange("onFooterPreferenceChanged");
    }

    @Override
    public void onStatisticsPreferenceChanged() {
        logChange("onStatisticsPreferenceChanged");
    }

    @Override
    public void onAdsPreferenceChanged() {
        logChange("onAdsPreferenceChanged");
    }

    @Override
    public void onRssiPreferenceChanged(PrefKey prefKey) {
        // The key says which RSSI preference changed, and it only goes to the log.
        logChange("onRssiPreferenceChanged: " + prefKey);
    }

    @Override
    public void onStartupPreferenceChanged() {
        logChange("onStartupPreferenceChanged");
    }

    @Override
    public void onSkinChanged() {
        logChange("onSkinChanged");
    }

    @Override
    public void onStartOnBootChanged() {
        logChange("onStartOnBootChanged");
    }

    @Override
    public void onIntelligenceModeChanged() {
        logChange("onIntelligenceModeChanged");
    }

    @Override
    public void onChartVisibilityChanged() {
        logChange("onChartVisibilityChanged");
    }

    @Override
    public void onScpVideoListChanged() {
        logChange("onScpVideoListChanged");
    }

    @Override
    public void onScpEnabledChanged() {
        logChange("onScpEnabledChanged");
    }
}

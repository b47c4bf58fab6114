/*
 * Android implementation of ConnectionDetailsManager for a data compression proxy.
 * resolveConnectionType reads the active connection type, its name and its connected flag from the
 * system. applyConnectionChange copies the inherited connection fields into network info and proxy
 * state. When that changes the connection in developer mode, it shows the proxy host, and on every
 * call it passes the current connection info to the compression listener. isConnected combines the
 * inherited connected flag with the pending VPN check.
 */
package app.cache.manager;

import android.content.Context;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.DataCompressionProxyManager;

import app.alerts.NetworkUtils;
import app.cache.CompressionProxyState;
import app.cache.ConnectionDetailsManager;
import app.cache.error.WrappedException;
import app.cache.forwarding.DataCompressionListener;
import app.cache.usage.ConnectionStats;
import app.cache.usage.ResponseHandler;
import app.console.ConnectionState;
import app.prefs.WifiSecurityType;
import app.di.WifiUtils;
import app.prefs.NetworkPolicy;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;

import javax.inject.Inject;

public class ProxyConnectionManager extends ConnectionDetailsManager {

    /**
     * The Context instance used by this class.
     */
    public final Context context;
    /**
     * Not final, unlike the other dependencies, so it can be replaced after construction.
     */
    public DataCompressionListener listener;
    public final ProxyControlBase proxyControl;
    public final DataCompressionProxyManager proxyManager;

    @Inject
    public ProxyConnectionManager(final Context context,
                                  final CompressionProxyState hconfigHandler,
                                  final ConnectionState connectionState,
                                  final PreferencesApi settings,
                                  final ConnectionStats statsHandler, DataCompressionListener listener,
                                  final NetworkPolicy connectionTimer, DataCompressionProxyManager proxyManager,
                                  final ProxyControlBase proxyControl, final ResponseHandler responseHandler) {

        // The superclass takes most of the dependencies, and this class keeps only the ones it
        // uses directly.
        super(hconfigHandler, settings, connectionTimer, connectionState, statsHandler, responseHandler);

        this.context = context;
        this.listener = listener;
        this.proxyManager = proxyManager;

        this.proxyControl = proxyControl;
    }

    /**
     * Determines the current connection type
     *
     * @return the connection type
     */
    @Override
    public ConnectionType resolveConnectionType(final String[] namePtr, final boolean[] paramsPtr) {

        final ConnectionType connType = NetworkUtils.getActiveConnectionType(context);

        logger.warn("onConnectionChange without networkInfo: getActiveNetwork={}", connType);

        if (namePtr.length > 0) {

            String conname;
            // without the required permissions any Wi-Fi is treated as non-secured
            if (connType == ConnectionType.WIFI && !WifiUtils.hasBackgroundLocationPermission(context)) {
                logger.debug("Q: missing permissions treat all wifi as NON_SECURED");
                // Without the permission, the real network detail is replaced by "NON-SECURED".
                conname = "NON-SECURED";
            } else {
                conname = NetworkUtils.getConnectionDetail(context, connType);
            }
            namePtr[0] = conname;
        }

        if (paramsPtr.length > 0) {
            // Index 0 receives whether the device is connected to the resolved type.
            paramsPtr[0] = NetworkUtils.isConnectedToType(context, connType);
        }

        return connType;
    }

    @Override
    public Boolean isAirplaneMode() {
        return NetworkUtils.isAirplaneModeOn(context);
    }

    @Override
    public boolean isConnected() {
        // A connection counts as up only when no VPN check is pending, so isConnected stays false
        // until the check completes.
        return (connected && !vpnCheckPending);
    }

    /**
     * Applies the current connection state and, in developer mode, shows the proxy in use.
     */
    @Override
    public void applyConnectionChange(final boolean secured) {

        // A null connection type leaves the previous network info unchanged.
        if (connectionType != null) {
            networkInfo.connectionType = connectionType;
            networkInfo.enabled = connected;
        }

        logger.debug(
                "setGlobalVars - connectionType={}, connectionSubType={}, effectiveOptimizationLevel={}",
                connectionType, previousConnectionSubType, storage);

        // The Wi-Fi security type comes from the connection type, the preferences and the caller's
        // secured flag.
        final WifiSecurityType wifiType = WifiUtils.getWifiSecurityType(context,
                connectionType, preferences, secured);

        final boolean connChanged = proxyState
                .setConnectionTypeInfo(connectionType,
                        previousConnectionSubType, wifiType, preferences,
                        storage);

        if (connChanged) {
            if (preferences.isDeveloperMode()) {
                // In developer mode the toast appears when debug logging is on or the region is
                // set to something other than "AUTOSELECT". With region "AUTOSELECT" and debug
                // off, no toast is shown.
                if (logger.isDebugEnabled() || !preferences.getString(PrefKey.DCP_SERVER_REGION).equals("AUTOSELECT")) {
                    try {

                        com.velledex.common.config.DataCompressionProxyForwardingConfig dcpConfig = proxyManager.getDcpConfig();
                        // The label has the form "DCP: host:port", for example "DCP: h:8080".
                        CharSequence proxyLabel = ("DCP: " + dcpConfig.getProxyHostname()
                                + ':' + dcpConfig.getProxyPort());
                        proxyControl.showToast(proxyLabel, 1);
                    } catch (WrappedException e) {

                        // A failure to read the proxy config is only logged, and the listener
                        // below is still called.
                        logger.error( e.getMessage());
                    }
                }
            }
        }

        // Runs on every call, whether or not the proxy state reported a change.
        listener.addListener(proxyState.getCurrentConnectionInfo());


    }
}

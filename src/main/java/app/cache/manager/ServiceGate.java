/*
 * Decides whether the forwarding service should be paused on the current connection, from
 * preferences, the global config, proxy controller state and the per-connection forwarding config.
 * isEnabled asks CacheUtil.shouldForward whether the current connection should be forwarded, and
 * setEnabled builds its pause decision partly on that answer. Every call re-reads the connection
 * info and the forwarding config, so no decision is kept between calls.
 */
package app.cache.manager;

import app.di.ProxyController;
import app.cache.CacheUtil;
import app.cache.CompressionProxyState;
import app.logging.LoggerProvider;
import app.prefs.NetworkPolicy;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.ServerRegion;
import app.cache.usage.AgentSettingsStore;
import app.setup.auth.JsonUtils;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.config.MoboConfigInstance;

import org.slf4j.Logger;

public abstract class ServiceGate implements Toggleable {
    public static final Logger LOG =
            LoggerProvider.INSTANCE.loggerFactory.getLogger(ServiceGate.class.getSimpleName());
    public final ManualModeController regionChecker;
    public final ProxyController networkState;
    public final PreferencesApi settings;
    public final NetworkPolicy deviceTimer;
    public final AgentSettingsStore versionInfo;
    public final CompressionProxyState connectivity;
    public final DataCompressionProxyManager dcpManager;

    public ServiceGate(PreferencesApi settings, DataCompressionProxyManager dcpManager,
                       CompressionProxyState connectivity, NetworkPolicy deviceTimer,
                       AgentSettingsStore versionInfo, ManualModeController regionChecker,
                       ProxyController networkState) {
        this.settings = settings;
        this.dcpManager = dcpManager;
        this.connectivity = connectivity;
        this.deviceTimer = deviceTimer;
        this.versionInfo = versionInfo;
        this.regionChecker = regionChecker;
        this.networkState = networkState;
    }

    /**
     * Returns true when the service should be paused; the argument only decides whether warnings
     * are logged. Conditions are tried in order: the auto-region forwarding check, then conditions
     * that keep the service running, else paused.
     */
    @Override
    public boolean setEnabled(boolean prevEnabled) {
        boolean paused = true;
        DataCompressionProxyForwardingConfig dcpConfig = null;
        // Taken only when optimization is off, the saved region parses to AUTO and isEnabled() is
        // true; the forwarding config then decides alone.
        if (!networkState.isOptimizationActive() &&
                ServerRegion.AUTO == ServerRegion.fromString(settings.getString(PrefKey.DCP_SERVER_REGION))
                && isEnabled()) {
            dcpConfig = dcpManager.getDcpConfig(connectivity.getCurrentConnectionInfo(),
                    settings, deviceTimer);

            // Example: forwarding off, the restrict-network Wi-Fi flag set and a WIFI connection
            // give paused false; the same config on CELLULAR with the cellular flag clear gives
            // paused true.
            paused = !(dcpConfig.isEnableForwarding() ||
                    (MoboConfigInstance.get().getGlobal().getRestrictNetworkConfig().isWifi() &&
                            connectivity.getCurrentConnectionInfo().connectionType.equals(ConnectionType.WIFI)) ||
                    (MoboConfigInstance.get().getGlobal().getRestrictNetworkConfig().isCellular() &&
                            connectivity.getCurrentConnectionInfo().connectionType.equals(ConnectionType.CELLULAR)) ||
                    (connectivity.getCurrentConnectionInfo().connectionType.equals(ConnectionType.ROAMING)));
        } else if (MoboConfigInstance.get().getGlobal().isCollectionMode() ||
                networkState.isBlockingActive() ||
                connectivity.getCurrentConnectionInfo().connectionType == ConnectionType.WIFI &&
                        (JsonUtils.isSafeWebEnabled(settings) ||
                                JsonUtils.isLanriLixEnabled(settings)) ||
                networkState.isDomainAccessAllowed(connectivity.getCurrentConnectionInfo()) ||
                isEnabled() ||
                (ServerRegion.fromString(settings.getString(PrefKey.DCP_SERVER_REGION)) != ServerRegion.AUTO &&
                        settings.getBoolean(PrefKey.PLACE_SHIFTING))) {
            // Since && binds tighter than ||, the WIFI test pairs only with the two JsonUtils
            // checks, and a non-AUTO region counts only with place shifting on. isEnabled() is
            // called again, so a first branch skipped for optimization or region can still end
            // here.
            paused = false;
        } else {
            if (prevEnabled) {
                LOG.warn("Service disabled");
            }
        }
        // dcpConfig is null in this log unless the first branch ran.
        if (prevEnabled) {
            LOG.warn("isServicePaused: {} - connType={} hasvpn={}, revoked={}, " +
                            "SAFE_WEB_ENABLED={}, wifiPrivacy={}, " +
                            "region={}, collectionMode={} isCellularForwarding={} dcpConfig={}",
                    paused,
                    connectivity.getCurrentConnectionInfo(),
                    settings.getBoolean(PrefKey.HASVPN),
                    settings.getBoolean(PrefKey.VPN_REVOKED),
                    networkState.isBlockingActive(),
                    isEnabled(),
                    ServerRegion.fromString(settings.getString(PrefKey.DCP_SERVER_REGION)),
                    MoboConfigInstance.get().getGlobal().isCollectionMode(),
                    deviceTimer.isMetered(),
                    dcpConfig);
        }
        return paused;
    }

    /**
     * Fetches the forwarding config for the current connection and lets CacheUtil.shouldForward
     * decide from it, the version token, the connection name and the per-SSID temporary-disable
     * preference.
     */
    @Override
    public boolean isEnabled() {
        DataCompressionProxyForwardingConfig dcpConfig = dcpManager.getDcpConfig(connectivity.getCurrentConnectionInfo(),
                settings, deviceTimer);
        boolean enabled = CacheUtil.shouldForward(dcpConfig, versionInfo, regionChecker,
                versionInfo.getToken(), connectivity.getCurrentConnectionInfo().name,
                settings.getBoolean(PrefKey.SWF_TEMPORARILY_DISABLED_FOR_SSID));
        if (LOG.isDebugEnabled()) {
            LOG.debug("isUseSSL? {}, enableForwarding? {}, isAutoSecure? {}, " +
                            "swfTemporarilyDisabled? {}, isWifiPrivacyOn: {}",
                    dcpConfig.isUseSSL(),
                    dcpConfig.isEnableForwarding(),
                    versionInfo.matches(versionInfo.getToken(), connectivity.getCurrentConnectionInfo().name),
                    settings.getBoolean(PrefKey.SWF_TEMPORARILY_DISABLED_FOR_SSID),
                    enabled);
        }
        return enabled;
    }
}

/*
 * Tracks whether the data compression proxy is reachable and decides when a reachable
 * SSL-forwarding proxy on Wi-Fi starts a new secured session. reportResult reads the forwarding
 * config and, under lock, compares the result with the last one. It calls applyAccessible on each
 * change and, for a new session, notifies the caller and saves the SSID and time to prefs.
 * setProxy records the current SSID, requestConfig supplies the transform that reports redirection
 * state, and cancel stamps the end of protection. onError and isStopped share the service state
 * through the lock.
 */
package app.cache.forwarding;

import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.config.MoboConfigInstance;

import app.cache.CompressionProxyState;
import app.logging.LoggerProvider;
import app.prefs.NetworkPolicy;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.ResultCallback;
import app.prefs.ServiceState2;
import app.prefs.Transform;
import app.util.StringUtils;

import org.slf4j.Logger;

public abstract class BaseProxyNotificationState implements DataCompressionListener {
    public static final Logger LOGGER = LoggerProvider.INSTANCE.loggerFactory.getLogger(BaseProxyNotificationState.class.getSimpleName());
    /**
     * Null until the first report, so the first result always counts as a change.
     */
    public Boolean accessible;
    public String currentSsid;
    public final DataCompressionProxyManager proxyManager;
    public final CompressionProxyState network;
    /**
     * Wall-clock milliseconds of the last secured session, loaded from and saved back to prefs.
     */
    public long lastSecureConnectionTime;
    public final ProxyResolver tester;
    public final PreferencesApi prefs;
    public boolean protectionEnabled = false;

    public String mostRecentSsid = "";
    public Transform<Void, ServiceState2> callback;
    public final NetworkPolicy connectivity;

    /**
     * Guards state and the compare-and-update block in reportResult.
     */
    public final Object lock = new Object();
    public ServiceState2 state = ServiceState2.STOPPED;

    public BaseProxyNotificationState(ProxyResolver tester,
                                      PreferencesApi prefs,
                                      CompressionProxyState network,
                                      DataCompressionProxyManager proxyManager,
                                      NetworkPolicy connectivity) {
        this.tester = tester;
        this.prefs = prefs;
        this.network = network;
        this.proxyManager = proxyManager;
        this.connectivity = connectivity;

        // Both SSIDs start from the persisted value, so after a restart on the same network the
        // SSIDs match and only the elapsed time can start a new session.
        currentSsid = mostRecentSsid = prefs.getString(PrefKey.LAST_PROTECTED_WIFI_SSID);
        lastSecureConnectionTime = prefs.getLong(PrefKey.LAST_PROTECTED_WIFI_TIME);
        LOGGER.warn("new BaseDataCompressionProxyNotificationState mostRecentSSID: {}, lastSecureConnectionTime: {}", currentSsid, lastSecureConnectionTime);
    }



    public boolean isStopped() {
        synchronized (lock) {
            // Any state other than STARTED or STARTING counts as stopped, including error states
            // set through onError.
            return state != ServiceState2.STARTED && state != ServiceState2.STARTING;
        }
    }

    public abstract void applyAccessible(boolean accessible);

    @Override
    public void onError(ServiceState2 state) {
        synchronized(lock) {
            this.state = state;
        }
    }

    @Override
    public void reportResult(boolean isDcpAccessible, ResultCallback<String> dcpForwardingAccessChanged) {
        // While stopped, a report changes nothing: accessible and tester.checked keep their old
        // values.
        if (isStopped()) {
            LOGGER.debug("ignoreAccessibilityChange");
            return;
        }

        LOGGER.debug("DCP accessible={}", isDcpAccessible);

        DataCompressionProxyForwardingConfig forwardingConfig = proxyManager.getDcpConfig(
                network.getCurrentConnectionInfo(),
                prefs,
                connectivity);

        synchronized(lock) {
            if(forwardingConfig.isEnableForwarding()) {

                // Runs only when forwarding is enabled and the result differs from the previous
                // one. For example, true followed by true skips applyAccessible and the session
                // logic.
                if (accessible == null || accessible != isDcpAccessible) {
                    LOGGER.debug("dcpAccessible state change, accessible={}, isUseSSL={}", isDcpAccessible, forwardingConfig.isUseSSL());

                    applyAccessible(isDcpAccessible);

                    if (forwardingConfig.isUseSSL() && isDcpAccessible) {

                        protectionEnabled = true;
                        LOGGER.warn("addCount: protectionEnabled");
                        if(callback != null) {
                            ServiceState2 protectionState = callback.func(null);
                            if(protectionState == ServiceState2.STARTED) {
                                // A null SSID on either side counts as a different network.
                                boolean opportunityID = mostRecentSsid != null && currentSsid != null && mostRecentSsid.equals(currentSsid);
                                // Integer division truncates toward seconds: a 125999 ms gap gives
                                // 125.
                                long timeSinceLastSecureSession = (System.currentTimeMillis()-lastSecureConnectionTime) / 1000;
                                // A new session starts on a different SSID or a gap strictly above
                                // the threshold. For example, with a threshold of 300, the same
                                // SSID and a 300 s gap start no session, while 301 s does.
                                if(!opportunityID || timeSinceLastSecureSession> MoboConfigInstance.get().getGlobal().getSecondsBeforeNewWifiSession()) {
                                    LOGGER.warn("onDcpAccessibilityChange - new Secured Session: new={} last={} secs={}", currentSsid, mostRecentSsid, timeSinceLastSecureSession);

                                    if (dcpForwardingAccessChanged != null) {
                                        dcpForwardingAccessChanged.callback(currentSsid);
                                    }

                                    //update last-secure-connection info and save state
                                    mostRecentSsid = currentSsid;
                                    lastSecureConnectionTime = System.currentTimeMillis();
                                    prefs.setString(PrefKey.LAST_PROTECTED_WIFI_SSID, mostRecentSsid);
                                    prefs.setLong(PrefKey.LAST_PROTECTED_WIFI_TIME, lastSecureConnectionTime);
                                }
                            }
                        } else {
                            LOGGER.error("getNetworkTrafficRedirectingState is null, cannot determine VPN state");
                        }
                    }
                }
            }
            // Updated whether or not forwarding is enabled, so the next change check compares
            // against the latest report.
            accessible = isDcpAccessible;

            tester.checked.set(isDcpAccessible);
        }
    }

    @Override
    public void setProxy(String ssid) {
        currentSsid = ssid;

        if(ssid != null && !StringUtils.isEqual(ssid, mostRecentSsid)) {
            // Only the persisted SSID is cleared. The in-memory mostRecentSsid keeps its old value
            // until reportResult records a new session.
            prefs.setString(PrefKey.LAST_PROTECTED_WIFI_SSID, "");
            LOGGER.warn("Updating most recent SSID: {}", ssid);
        } else {
            LOGGER.debug("Most recent SSID unchanged: {}", ssid);
        }
    }

    @Override
    public void cancel() {
        LOGGER.warn("onShutdown: log LAST_PROTECTED_WIFI_TIME if protectionEnabled: {}", protectionEnabled);
        // When protection was on, the time it ended is saved, so the session gap is measured from
        // shutdown rather than from when the session started.
        if(protectionEnabled) {
            protectionEnabled = false;
            lastSecureConnectionTime = System.currentTimeMillis();
            prefs.setLong(PrefKey.LAST_PROTECTED_WIFI_TIME, lastSecureConnectionTime);
        }
    }

    @Override
    public void requestConfig(Transform<Void, ServiceState2> callback) {
        // Queried inside reportResult. Until it is set, an SSL-accessible change only logs an
        // error and starts no session.
        this.callback = callback;
    }
}

package app.cache.manager;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.velledex.agent.messaging.model.ConnectionType;

import java.lang.reflect.Method;

import org.slf4j.Logger;

import app.logging.LoggerProvider;

/**
 * Snapshot of the device's network state taken when a pause evaluation starts (the service's
 * getNetworkStatus). eventData is the connectivity broadcast that triggered it, if any.
 */
public class NetworkStateMonitor implements ProxyStateObserver {
    public static final Logger log = LoggerProvider.INSTANCE.loggerFactory.getLogger(NetworkStateMonitor.class.getSimpleName());

    public final Intent intent;
    public final NetworkInfo networkInfo;
    public final WifiManager wifiManager;
    public final TelephonyManager telephonyManager;
    public final SupplicantState supplicantState;
    public Method isWifiApEnabledMethod;

    public NetworkStateMonitor(Context context, Object eventData) {
        // Any other event object, or none, leaves intent null.
        this.intent = eventData instanceof Intent ? (Intent) eventData : null;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connectivity service can be missing. Then networkInfo stays null, and the queries
        // below report no network: false, -1 or NONE.
        this.networkInfo = cm == null ? null : cm.getActiveNetworkInfo();
        // Taken from the application context, because on older Android a Wi-Fi service obtained
        // from an activity context can leak that activity.
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        WifiInfo wifiInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();
        // Without Wi-Fi info the state reads UNINITIALIZED, so getSupplicantState never returns
        // null.
        this.supplicantState = wifiInfo == null ? SupplicantState.UNINITIALIZED : wifiInfo.getSupplicantState();
        try {
            // Looked up by reflection. Where the method is absent the field stays null, so callers
            // must check it before invoking.
            this.isWifiApEnabledMethod = WifiManager.class.getMethod("isWifiApEnabled");
        } catch (NoSuchMethodException e) {
            log.debug("no isWifiApEnabled", e);
        }
    }

    public boolean isConnected() {
        return networkInfo != null && networkInfo.isConnected();
    }

    public boolean isNetworkAvailable() {
        return networkInfo != null && networkInfo.isAvailable();
    }

    /** The active network's ConnectivityManager type, -1 without one. */
    public int getNetworkType() {
        return networkInfo == null ? -1 : networkInfo.getType();
    }

    public ConnectionType getConnectionType() {
        if (networkInfo == null || !networkInfo.isConnected()) {
            return ConnectionType.NONE;
        }
        switch (networkInfo.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return ConnectionType.WIFI;
            case ConnectivityManager.TYPE_VPN:
                return ConnectionType.VPN;
            default:
                // Every other connected type counts as cellular, or as roaming when the network
                // reports roaming.
                return networkInfo.isRoaming() ? ConnectionType.ROAMING : ConnectionType.CELLULAR;
        }
    }

    /** True when access to the active network is blocked for this app (detailed state BLOCKED). */
    public boolean isNetworkActive() {
        return networkInfo != null && networkInfo.getDetailedState() == NetworkInfo.DetailedState.BLOCKED;
    }

    public boolean isWifiEnabled() {
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    public boolean isWifiConnected() {
        // isConnected has already ruled out a null networkInfo before getType runs.
        return isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public SupplicantState getSupplicantState() {
        return supplicantState;
    }
}

package app.cache.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.format.DateUtils;

import app.prefs.ResultCallback;
import app.proxy.ApnProxyMethod;
import app.proxy.GlobalProxy;
import app.proxy.LinkPropertiesWifiProxy;
import app.proxy.ProxyResult;
import app.proxy.WifiProxyMethod;

import com.velledex.cacheengine.CacheUtilities;

import java.util.List;

public class WifiProxyManager extends HeartbeatManager {
    public final WifiProxyMethod wifiHelper;

    public WifiProxyManager(String keyPrefix) {
        super(keyPrefix);
        this.wifiHelper = new LinkPropertiesWifiProxy();
    }

    @Override
    public void start(final Context context, final ResultCallback<Boolean> resultListener) {
        // An array so the callback can write the result; setInterval calls back before returning,
        // so the value is already set when it is read below.
        final boolean[] unset = {false};
        SharedPreferences prefs = context.getSharedPreferences(name, 0);
        int port = getPort(prefs);
        prefs.edit().putBoolean("proxyEnabled", false).commit();
        setInterval(context, port, new ResultCallback<Boolean>() {
            @Override
            public void callback(Boolean success) {
                unset[0] = success;
            }
        });
        if (!unset[0]) {
            LOGGER.error("Can't unset proxy");
        }
        resultListener.callback(unset[0]);
    }

    @Override
    public void setInterval(final Context context,
                            final int port, final ResultCallback<Boolean> resultListener) {
        SharedPreferences prefs = context.getSharedPreferences(name, 0);
        boolean success = false;
        // In global mode only the global proxy is removed; APN and wifi settings are left alone.
        if (prefs.getBoolean("useGlobal", true)) {
            GlobalProxy wifiHelper = new GlobalProxy();
            ProxyResult result = wifiHelper.disableProxy(context);
            if (!result.success) {
                LOGGER.error(result.message);
            }
            prefs.edit().putBoolean("proxyAlive", false).commit();
            resultListener.callback(result.success);
            return;
        }
        ApnProxyMethod proxyHelper = new ApnProxyMethod();
        try {
            ProxyResult result = proxyHelper.disableProxy(context);
            LOGGER.debug("disableProxy: " + result);
            prefs.edit().putBoolean("apnAttempt", false).commit();
            success = true;
        } catch (SecurityException e) {
            LOGGER.error("Not allowed to disable apn proxy");
        }

        // check if wifi proxy needs to be unset
        boolean success2 = isActive(context, port);
        if (success || success2) {
            prefs.edit().putBoolean("proxyAlive", false).commit();
        }
        resultListener.callback(success || success2);
    }

    @Override
    public boolean isActive(final Context context, final int port) {
        boolean success2 = false;
        if (wifiHelper != null) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
            if (wifiManager.isWifiEnabled()) {
                List<WifiConfiguration> configuredList =
                    wifiManager.getConfiguredNetworks();
                if (configuredList == null)
                    return false;
                boolean changed = false;
                for (WifiConfiguration wifiConfig : configuredList) {
                    if (!wifiHelper.isProxyAlreadySet(wifiConfig, "127.0.0.1", port))
                        continue;
                    ProxyResult result = wifiHelper.applyProxy(wifiConfig, null, 0, null);
                    if (!result.success) {
                        LOGGER.error("Can't set proxy " + wifiConfig.SSID);
                        continue;
                    }
                    if (!wifiHelper.saveWifiConfig(wifiManager, wifiConfig)) {
                        LOGGER.error("Can't save config " + wifiConfig.SSID);
                        continue;
                    }
                    changed = true;
                }
                if (changed) {
                    success2 = wifiHelper.reconnectWifi(wifiManager);
                    if (!success2) {
                        LOGGER.error("Can't reconnect");
                        return false;
                    }
                }
                LOGGER.info("Wifi proxy unset from cachewerk");
                success2 = true;
            } else {
                success2 = true;
            }
        }
        return success2;
    }


    @Override
    public void sendHeartbeat(final Context context,
                              final int port, final String path, final ResultCallback<Boolean> resultListener) {
        boolean success2 = false;
        SharedPreferences.Editor editor = context.getSharedPreferences(name, 0).edit();
        editor.putBoolean("proxyEnabled", true).commit();
        ConnectivityManager connectionManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNet = connectionManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean wifiConnected = wifiNet.isConnected();
        SharedPreferences prefs = context.getSharedPreferences(name, 0);
        if (prefs.getBoolean("useGlobal", true)) {
            GlobalProxy wifiHelper = new GlobalProxy();
            ProxyResult result = wifiHelper.enableProxy(context, "127.0.0.1", port, path);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(result.message);
            }
            success2 = result.success;
            if (!success2) {
                LOGGER.error("Proxy not enabled");
            }
            resultListener.callback(success2);
            return;
        }
        ApnProxyMethod proxyHelper = new ApnProxyMethod();
        // Fallback refresh interval of 15 minutes, used whenever APN setup fails or did not
        // persist.
        final long DEFAULT_MILLIS = 15 * DateUtils.MINUTE_IN_MILLIS;
        boolean apnEnabled = false;
        try {
            // Set after a fresh APN set; if the next attempt finds the proxy already in place the
            // setting stuck and the flag is cleared, otherwise the interval backs off.
            boolean apnAttemptFailed = prefs.getBoolean("apnAttempt", false);
            ProxyResult result = proxyHelper.enableProxy(context, "127.0.0.1", port, path);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(result.message);
            }
            apnEnabled = result.success;
            if (apnEnabled) {
                if (apnAttemptFailed) {
                    if (result.message.startsWith("Proxy already set: ")) {
                        prefs.edit().putBoolean("apnAttempt", false).commit();
                        intervalMillis = DEFAULT_MILLIS;
                    } else {
                        LOGGER.warn("APN settings didn't stick, backing off to " + DEFAULT_MILLIS);
                        intervalMillis = DEFAULT_MILLIS;
                    }
                } else {
                    if (result.message.startsWith("Proxy set: ")) {
                        prefs.edit().putBoolean("apnAttempt", true).commit();
                    }
                }
            } else {
                intervalMillis = DEFAULT_MILLIS;
            }
        } catch (SecurityException e) {
            LOGGER.error("Not allowed to enable apn proxy");
        }

        if (wifiHelper != null) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager.isWifiEnabled() || wifiConnected) {
                int networkId = wifiHelper.getCurrentNetworkId(wifiManager);
                int retries = 3;
                // Up to two extra lookups one second apart while wifi reports connected but no
                // network id is known yet.
                while (retries > 1 && networkId == -1 && wifiConnected) {
                    retries--;
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Wifi not connected, retrying " + retries);
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        LOGGER.debug(e.getMessage());
                    }
                    networkId = wifiHelper.getCurrentNetworkId(wifiManager);
                }

                if (networkId == -1 && wifiConnected) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("No wifi config found");
                    }
                } else {
                    List<WifiConfiguration> configuredList =
                            wifiManager.getConfiguredNetworks();
                    boolean changed = false;
                    if (configuredList != null) {
                        for (WifiConfiguration wifiConfig : configuredList) {
                            if (networkId != wifiConfig.networkId)
                                continue;
                            // Already pointing at the proxy counts as success without
                            // reconnecting.
                            if (wifiHelper.isProxyAlreadySet(wifiConfig, "127.0.0.1", port)) {
                                success2 = true;
                                break;
                            }
                            ProxyResult result =
                                    wifiHelper.applyProxy(wifiConfig, "127.0.0.1", port, path);
                            if (!result.success) {
                                LOGGER.error("Can't set proxy " + wifiConfig.SSID);
                                continue;
                            }
                            if (!wifiHelper.saveWifiConfig(wifiManager, wifiConfig)) {
                                LOGGER.error("Can't save config " + wifiConfig.SSID);
                                continue;
                            }
                            changed = true;
                        }
                    }
                    if (changed) {
                        if (!wifiHelper.reconnectWifi(wifiManager)) {
                            LOGGER.error("Can't reconnect");
                        } else {
                            LOGGER.info("Wifi proxy set to cachewerk");
                        }
                    }
                    success2 = true;
                }
            } else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Wifi not enabled, proxy not needed");
                }
                success2 = true;
            }
        }
        // Success if either the APN proxy or the wifi proxy took effect.
        success2 = apnEnabled || success2;
        if (!success2) {
            LOGGER.error("Proxy not enabled");
        }
        resultListener.callback(success2);
    }

    @Override
    public String getStatus(Context context) {
        return "PROXY did not respond, disabling proxy...\n" + CacheUtilities.getPhoneStatus(context, new ApnProxyMethod(), wifiHelper);
    }

    @Override
    public String getHost(SharedPreferences prefs) {
        return "http://" + "127.0.0.1" + ":" + getPort(prefs);
    }
}

/*
 * Provides static Wi-Fi and location helpers built on Android's WifiManager, LocationManager,
 * PackageManager and the shared ScanResultCache singleton. getOpenWifiSsids and
 * getWifiSecurityType both classify networks by searching upper-cased scan capability text for
 * WPA2, WPA and WEP. getWifiSecurityType first asks the cache for the current connection's scan
 * entry. When that lookup throws and the caller allows it, it refills the cache from
 * getScanResults and retries. getWifiInfoString renders the current connection as JSON, and
 * isSecureConfiguration judges a saved configuration along one of two paths chosen by the cache's
 * enabled flag.
 */
package app.di;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import app.prefs.PreferencesApi;
import app.prefs.WifiSecurityType;
import app.cache.error.WrappedException;
import app.logging.LoggerProvider;
import app.permission.FactoryHolder;
import app.permission.PermissionPrompter;
import app.cache.usage.AgentSettingsStore;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.MoboConfigInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;

public class WifiUtils {

    public static final Logger log = LoggerProvider.INSTANCE.loggerFactory.getLogger(WifiUtils.class.getName());

    /**
     * Returns SSIDs in scan order, and the same SSID can appear more than once since nothing
     * removes duplicates. An entry qualifies when its SSID is non-empty, its capabilities contain
     * none of WPA2, WPA or WEP, and its level is strictly above the threshold. For example, with a
     * threshold of -80 a level of -75 is kept and -80 is dropped.
     */
    public static String[] getOpenWifiSsids(List<ScanResult> scanResults) {
        ArrayList<String> candidateSsids = new ArrayList<>();
        // The threshold is read from global config once per call.
        int openWifiThreshold = MoboConfigInstance.get().getGlobal().getOpenWifiDetectionConfig().getThreshold();
        for(ScanResult scanResult : scanResults) {
            // Upper-casing makes the capability match case-insensitive, so "[wpa-psk]" is excluded
            // just like "[WPA-PSK]".
            String capabilities = scanResult.capabilities.toUpperCase();
            if(!scanResult.SSID.isEmpty() && !capabilities.contains("WPA2") && !capabilities.contains("WPA") && !capabilities.contains("WEP")) {
                if(scanResult.level > openWifiThreshold) {
                    log.warn("WIFIBOOSTSCAN: candidate ssid: {}", scanResult.SSID);
                    candidateSsids.add(scanResult.SSID);
                }
            }
        }

        // A correctly sized array is filled and returned, and an empty or all-secured scan list
        // yields a zero-length array.
        String[] data = new String[candidateSsids.size()];
        data = candidateSsids.toArray(data);
        return data;
    }

    /**
     * Substitutes the token from the settings into the format string, for example "Connected to
     * %s" with "Home" gives "Connected to Home". A null or empty token returns defaultValue
     * without formatting.
     */
    public static String formatWithSsid(String formatString, AgentSettingsStore settings, String defaultValue) {
        String ssid = settings.getToken();
        if(ssid == null || ssid.isEmpty()) {
            return defaultValue;
        } else {
            return String.format(formatString, ssid);
        }
    }

    @SuppressLint("HardwareIds")
    public static String getWifiInfoString(Context context) {
        // Stays null when the context is null, no WifiManager is available, or there is no
        // connection info.
        String result = null;
        if(context != null) {
            com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
            WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = null;

            if(wifiManager != null)
                wifiInfo = wifiManager.getConnectionInfo();

            if(wifiInfo != null) {
                // From API 28 (P) on, only these six getter values are serialized, under
                // m-prefixed keys.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    HashMap<String, Object> fields = new HashMap<>();

                    fields.put("mBSSID", wifiInfo.getBSSID());
                    fields.put("mLinkSpeed", wifiInfo.getLinkSpeed());
                    fields.put("mMacAddress", wifiInfo.getMacAddress());
                    fields.put("mNetworkId", wifiInfo.getNetworkId());
                    fields.put("mRssi", wifiInfo.getRssi());
                    fields.put("mSupplicantState", wifiInfo.getSupplicantState());

                    result = gson.toJson(fields);
                } else {
                    // Before P, Gson serializes the whole WifiInfo object through reflection over
                    // its fields.
                    result = gson.toJson(wifiInfo);
                }

                log.warn("wifiInfoString={}", result);
            }
        }

        return result;
    }

    /**
     * Non-Wi-Fi connections give NOT_APPLICABLE. On Wi-Fi the result stays UNKNOWN when the
     * context is null, there is no connection info, no scan entry is found, or the capabilities
     * match none of the three keywords.
     */
    public static WifiSecurityType getWifiSecurityType(Context context, ConnectionType networkType, PreferencesApi diagnostics, boolean fetchList) {
        WifiSecurityType value = WifiSecurityType.UNKNOWN;

        if(networkType == ConnectionType.WIFI) {
            if(context != null) {
                WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                if(wifiInfo != null) {
                    ScanResult result = null;
                    try {
                        // A cache miss is reported by a thrown WrappedException, not by a null
                        // return.
                        result = ScanResultCache.INSTANCE.getScanResult(wifiInfo);
                    } catch(WrappedException e) {
                        // With fetchList false, no refresh happens, result stays null and the
                        // value remains UNKNOWN.
                        if(fetchList) {
                            // Reload the cached scan results and look the connection up again
                            ScanResultCache cache = ScanResultCache.INSTANCE;
                            HashMap<String, ScanResult> scanResultsByBssid = new HashMap<>();
                            WifiManager scanManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            List<ScanResult> scanResults;
                            // When the cache is disabled, no scan is read and the retry below runs
                            // against the cache's existing contents.
                            if(cache.enabled) {
                                try {
                                    // getScanResults throws SecurityException without scan
                                    // permission, and that case is treated like having no results.
                                    scanResults = scanManager.getScanResults();
                                } catch (SecurityException se) {
                                    ScanResultCache.log.warn("No permission for getScanResults");
                                    scanResults = null;
                                }
                            } else {
                                scanResults = null;
                            }

                            if(scanResults != null) {
                                for(ScanResult scanResult : scanResults) {
                                    Logger cacheLog = ScanResultCache.log;
                                    if(cacheLog.isDebugEnabled()) {
                                        cacheLog.debug("SSID=" + scanResult.SSID + " scanResult=" + scanResult);
                                    }
                                    // Entries are keyed by BSSID, and a later result with the same
                                    // BSSID overwrites an earlier one.
                                    scanResultsByBssid.put(scanResult.BSSID, scanResult);
                                }
                                // The new map is built outside the lock, and the cache contents
                                // are replaced by clear then putAll while holding cache.lock. The
                                // cache is left untouched when no scan list was obtained.
                                synchronized (cache.lock) {
                                    cache.scanResultsByBssid.clear();
                                    cache.scanResultsByBssid.putAll(scanResultsByBssid);
                                }
                            }

                            try {
                                // The second lookup is the last attempt, and a further miss is
                                // only logged, leaving result null.
                                result = ScanResultCache.INSTANCE.getScanResult(wifiInfo);
                            } catch (WrappedException wfe) {
                                log.warn("No scan results for connection " + wifiInfo);
                            }
                        }
                    }

                    if(result != null) {
                        String capabilities = result.capabilities;

                        if(capabilities != null) {
                            capabilities = capabilities.toUpperCase();
                            // WPA2 is tested before WPA because "WPA2" contains "WPA".
                            // "[WPA2-PSK-CCMP][ESS]" gives WPA2, "[WPA-PSK-TKIP]" gives WPA, and
                            // "[ESS]" alone leaves UNKNOWN.
                            if (capabilities.contains("WPA2")) {
                                value = WifiSecurityType.WPA2;
                            } else if (capabilities.contains("WPA")) {
                                value = WifiSecurityType.WPA;
                            } else if (capabilities.contains("WEP")) {
                                value = WifiSecurityType.WEP;
                            }
                        }
                    }
                }
            }
        } else {
            value = WifiSecurityType.NOT_APPLICABLE;
        }

        if (log.isDebugEnabled()) {
            log.debug("Wifi security sub-type: " + value);
        }

        return value;
    }

    /** Whether the device's location setting is on. */
    public static boolean isLocationEnabled(Context context) {
        // With no LocationManager the method answers false.
        android.location.LocationManager manager =
                (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return false;
        }
        // From API 28 the platform's single location switch is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return manager.isLocationEnabled();
        }
        // Before P, location counts as on if either the GPS or the network provider is enabled.
        return manager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
    }

    public static boolean hasBackgroundLocationPermission(Context context) {
        FactoryHolder.INSTANCE.getFactory();
        PermissionPrompter permissionChecker = new PermissionPrompter(context);

        // If Android 9 and lower, no need to check for background location permission
        // as it is not supported.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            return true;
        }

        // From API 29 on, the answer is whether PermissionPrompter reports
        // ACCESS_BACKGROUND_LOCATION as granted.
        return permissionChecker.hasPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean isSecureConfiguration(WifiConfiguration config) {
        boolean rc = true;

        // We have two different methods to determine if a key is secure or not.
        // The first checks whether a WEP key or a pre-shared key is set, or whether
        // the configuration is a passpoint or an EAP configuration.
        // The second uses allowedKeyManagement, which tells which key management is used.

        if(ScanResultCache.INSTANCE.enabled) {
            // isWep becomes true as soon as any wepKeys entry is non-null, and empty slots are
            // skipped.
            boolean isWep = false;
            if (config.wepKeys != null) {
                for (String wepKey : config.wepKeys) {
                    if (wepKey != null) {
                        // A wep key is set. It is secured.
                        isWep = true;
                        break;
                    }
                }
            }

            log.debug("isWep={}", isWep);

            if (!isWep) {
                boolean isWpa = config.preSharedKey != null; // A wpa key is set. It is secured.

                log.debug("isWpa={}", isWpa);

                if (!isWpa) {
                    boolean isPasspoint = false;
                    // Below API 23 (M) Passpoint is not queried and counts as false.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        isPasspoint = config.isPasspoint();
                        log.debug("isPasspoint={}", isPasspoint);
                    }

                    if (!isPasspoint) {
                        // EAP counts only when an enterprise config exists and its method is
                        // something other than Eap.NONE.
                        Boolean isEap = config.enterpriseConfig != null && config.enterpriseConfig.getEapMethod() != WifiEnterpriseConfig.Eap.NONE;

                        log.debug("isEap={}, eapMethod={}", isEap, (config.enterpriseConfig != null)? config.enterpriseConfig.getEapMethod(): WifiEnterpriseConfig.Eap.NONE);

                        if (!isEap) {
                            rc = false;
                        }
                    }
                }
            }
        } else {
            if (log.isDebugEnabled()) {
                // Bit 0 of allowedKeyManagement is WifiConfiguration.KeyMgmt.NONE, which is why
                // index 0 is tested.
                log.debug("isSecureKeyType: allowedKeyManagement=" + config.allowedKeyManagement.toString() + " isSecure=" + !config.allowedKeyManagement.get(0));
            }

            // Secure unless key management NONE is allowed.
            rc = !config.allowedKeyManagement.get(0);
        }

        return rc;
    }

    /**
     * Whether the device reports Wi-Fi (PackageManager.FEATURE_WIFI); the secure Wi-Fi settings
     * leave out the Wi-Fi list setting without it (screens: SimpleSecureWifiPreferenceFragment).
     */
    public static boolean isSupported(Context context) {
        // A null context returns false without consulting the PackageManager.
        return context != null
                && context.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_WIFI);
    }
}

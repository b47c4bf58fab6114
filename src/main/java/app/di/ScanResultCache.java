package app.di;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

import app.cache.error.WrappedException;
import app.logging.LoggerProvider;

import java.util.HashMap;

import org.slf4j.Logger;

/**
 * The last Wi-Fi scan results, by access point (BSSID). Reading the scan list can be switched off
 * when the permission it needs is refused.
 */
public enum ScanResultCache {
    INSTANCE;

    public static final Logger log = LoggerProvider.INSTANCE.loggerFactory.getLogger(ScanResultCache.class.getSimpleName());

    /**
     * Guards scanResultsByBssid, since HashMap is not thread-safe.
     */
    public final Object lock = new Object();
    public final HashMap<String, ScanResult> scanResultsByBssid = new HashMap<>();
    /**
     * Volatile so that switching reading off is seen by other threads without taking the lock.
     */
    public volatile boolean enabled = true;

    /** The scan result of the connected access point; throws when none is cached. */
    public ScanResult getScanResult(WifiInfo wifiInfo) throws WrappedException {
        synchronized (lock) {
            // An unknown BSSID, or a null one unless something is stored under null, ends in the
            // exception below, never in a null return.
            ScanResult result = scanResultsByBssid.get(wifiInfo.getBSSID());
            if (result == null) {
                throw new WrappedException("No scan result for " + wifiInfo.getBSSID());
            }
            return result;
        }
    }
}

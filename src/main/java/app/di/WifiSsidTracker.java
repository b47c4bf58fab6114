/*
 * Supplies Wi-Fi identity for the SSID warning logic. getToken gives the current SSID, cached
 * process-wide for one second, and getAccountName gives the BSSID. The constructor touches three
 * preference files before use.
 */
package app.di;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import app.cache.manager.SsidSessionTracker;
import app.cache.manager.SsidWarningManager;
import app.prefs.PreferencesApi;
import app.cache.error.WrappedException;
import app.alerts.NetworkUtils;

public class WifiSsidTracker extends SsidWarningManager {
	/**
	 * Serves as both the lock and the time of the last SSID read. It is static, so every instance
	 * shares the cache.
	 */
	public final static long[] ssidCacheLock = new long[1];

	public static String currentSsid2 = "";

	public Context context;

	public WifiSsidTracker(final Context context, final SsidSessionTracker aggregator, final PreferencesApi settings, final PrefStoreFactory prefsFactory) {
		super(aggregator, settings, prefsFactory);
		this.context = context;
		// Loads the preference files early; the instances are not kept
		context.getSharedPreferences("ssid_preferences", Context.MODE_PRIVATE);
		context.getSharedPreferences("autosecure_preferences", Context.MODE_PRIVATE);
		context.getSharedPreferences("open_ssid_ignored_preferences", Context.MODE_PRIVATE);
	}

	/**
	 * Returns the connected network's BSSID, or null when WifiManager or its connection info is
	 * unavailable. The local throw and catch only turn that case into null.
	 */
	public String getAccountName() {
		try {
			final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			final WifiInfo wifiInfo;
			if (wifiManager != null) {
				wifiInfo = wifiManager.getConnectionInfo();
			} else {
				wifiInfo = null;
			}
			if (wifiInfo != null) {
				return wifiInfo.getBSSID();
			} else {
				throw new WrappedException("Unable to get WifiInfo, maybe WiFi not connected");
			}
		} catch (final WrappedException e) {
			return null;
		}
	}

	@Override
	public String getToken() {
		synchronized (ssidCacheLock) {
			// The stored time starts at 0, so the first call always reads. Example: after a read
			// at 5000 ms, a call at 5800 ms returns the cached SSID and one at 6001 ms reads
			// again.
			if ((System.currentTimeMillis() - ssidCacheLock[0]) > 1000) {
				currentSsid2 = NetworkUtils.getWifiSsid(context);
				ssidCacheLock[0] = System.currentTimeMillis();
			}
			return currentSsid2;
		}
	}
}

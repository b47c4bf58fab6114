package app.cache.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * The Wi-Fi broadcasts the path manager registers for: a new signal level goes to onRssiChanged,
 * the other Wi-Fi state changes to onWifiNetworkInfoChanged.
 */
public class WifiStateReceiver extends BroadcastReceiver {
    public final PathManager pathManager;

    public WifiStateReceiver(PathManager pathManager) {
        this.pathManager = pathManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any action other than RSSI_CHANGED_ACTION is treated as a network-info change, so
        // register only for the Wi-Fi actions handled here.
        if (WifiManager.RSSI_CHANGED_ACTION.equals(intent.getAction())) {
            // Passes 0 when the extra is missing.
            pathManager.onRssiChanged(intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0));
        } else {
            // Null when the broadcast carries no network info; onWifiNetworkInfoChanged has to
            // accept that.
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            pathManager.onWifiNetworkInfoChanged(info);
        }
    }
}

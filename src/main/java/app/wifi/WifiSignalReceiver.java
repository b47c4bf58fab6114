/*
 * Turns wifi broadcasts into updates on a ConnectionMonitorActivity. Enable-state changes clear
 * the signal readout, supplicant connection and state changes forward the broadcast's NetworkInfo,
 * and signal strength changes forward the new RSSI.
 */
package app.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velledex.cacheengine.app.connectionmonitor.ConnectionMonitorActivity;

import app.dimens.ViewIds;

/**
 * Broadcast receiver that receives wifi broadcasts indicating connection changes
 */
public class WifiSignalReceiver extends BroadcastReceiver {

    public final ConnectionMonitorActivity activity;

    /**
     * Constructs the wifi receiver
     *
     * @param activity The activity to update when wifi changes
     */
    public WifiSignalReceiver(ConnectionMonitorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        final String intentAction = intent.getAction();
        if ("android.net.wifi.WIFI_STATE_CHANGED".equals(intentAction)
                || "android.net.wifi.supplicant.CONNECTION_CHANGE".equals(intentAction)
                || "android.net.wifi.supplicant.STATE_CHANGE".equals(intentAction)) {
            // A WIFI_STATE_CHANGED broadcast blanks the signal name and sets the progress bar to
            // 0, rather than asking the activity for new state.
            if ("android.net.wifi.WIFI_STATE_CHANGED".equals(intentAction)) {
                // Reset the signal level display
                ((TextView) activity.findViewById(ViewIds.wifi_signal_level_name)).setText("");
                ((ProgressBar) activity.findViewById(ViewIds.wifi_signal_level_progressBar)).setProgress(0);
            }
            else {
                activity.updateWifiState(context, (NetworkInfo) intent.getParcelableExtra("networkInfo"));
            }
        }
        else if ("android.net.wifi.RSSI_CHANGED".equals(intentAction)) {
            // A broadcast without the newRssi extra passes 0.
            activity.updateWifiSignal(intent.getIntExtra("newRssi", 0));
        }
        else {
            // Any other action is only logged and leaves the activity unchanged.
            ConnectionMonitorActivity.logger.error("Unexpected action: {}", intentAction);
        }
    }
}

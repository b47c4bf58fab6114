/*
 * Reports network availability changes to ConnectivityPoller on behalf of a ConnectivityJob. When
 * an available network is connected, it sends a refresh with that network's info and records its
 * type in the shared static ConnectivityPoller.lastNetworkType. When a network is lost, it resets
 * that type to -1 and sends a refresh with null info. Both events are logged at warn level with
 * the network details.
 */
package app.alerts;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import com.velledex.util.ConnectivityJob;
import com.velledex.util.ConnectivityPoller;

public class ConnectivityCallback extends ConnectivityManager.NetworkCallback {

    public final ConnectivityJob job;

    public ConnectivityCallback(ConnectivityJob job) {
        this.job = job;
    }

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
        // getNetworkInfo here and the active network info may be null.
        NetworkInfo info = this.job.connectivityManager.getNetworkInfo(network);
        NetworkInfo active = NetworkUtils.getActiveNetworkInfo(this.job.getApplicationContext());
        String message = "Available: " + (info != null ? info.getTypeName() + "(" + info.getType() + ")" : "null") + " / " +
                network + " lastType: " + ConnectivityPoller.lastNetworkType + " active: " + (active != null ? active.getTypeName() + "(" + active.getType() + ")" : "null");
        ConnectivityJob.logger.warn("ConnJob: " + message);
        // Only a network reported as connected triggers a refresh. An available network that is
        // not yet connected is only logged.
        if (info != null && info.isConnected()) {
            ConnectivityPoller.sendNetworkRefresh(this.job.getApplicationContext(), info);
            ConnectivityPoller.lastNetworkType = info.getType();
        }
    }

    @Override
    public void onLost(Network network) {
        super.onLost(network);
        NetworkInfo info = this.job.connectivityManager.getNetworkInfo(network);
        String message = "Lost: " + (info != null ? info.getTypeName() : network);
        ConnectivityJob.logger.warn("ConnJob: " + message);
        // If a lost network's info is already gone (null), lastNetworkType stays unchanged and no
        // refresh is sent.
        if (info != null) {
            ConnectivityPoller.lastNetworkType = -1;
            ConnectivityPoller.sendNetworkRefresh(this.job.getApplicationContext(), null);
        }
    }
}

/*
 * Responds to man-in-the-middle callbacks from AbstractCacheListener on Android. onMitmDetected
 * sets the inherited mitmReported flag, logs a warning and builds a MITM_Detected Intent that
 * carries a token. onEvent tries to cut the device off its current Wi-Fi network.
 */
package app.security.mitm;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import f.g.k.cacheentry.AbstractCacheListener;
import app.cache.usage.AgentSettingsStore;

public class MitmResponder extends AbstractCacheListener {
    public final Context context;
    public final AgentSettingsStore deviceInfo;

    public MitmResponder(Context context, AgentSettingsStore deviceInfo) {
        this.context = context;
        this.deviceInfo = deviceInfo;
    }

    @Override
    public void onMitmDetected() {
        this.mitmReported = true;
        AbstractCacheListener.logger.warn("MITM notifyingMITMDetected");
        Intent intent = new Intent("com.melvinor.mitm.MITM_Detected");
        // Despite its key, the ssid extra holds the token from deviceInfo, not a network name.
        intent.putExtra("ssid", this.deviceInfo.getToken());
        f.e.a.d.d.o.r.b.v0(this.context, intent);
    }

    @Override
    public void onEvent() {
        AbstractCacheListener.logger.warn("MITM disconnectFromNetWork");
        WifiManager wm = (WifiManager) this.context.getSystemService("wifi");
        WifiInfo wi = wm.getConnectionInfo();
        try {
            // disableNetwork is tried first on the current network id, and disconnect is attempted
            // only when that returns false; an exception from either call or from reading the id
            // is logged rather than thrown.
            if (!wm.disableNetwork(wi.getNetworkId())) {
                AbstractCacheListener.logger.warn("can't diableNetwork");
                if (!wm.disconnect()) {
                    AbstractCacheListener.logger.warn("can't disconnect");
                }
            }
        } catch (Exception e) {
            AbstractCacheListener.logger.warn("remove network exception: ", e);
        }
    }
}

/*
 * Callbacks for VPN packets, errors, log lines, config and state changes, and blocked connections;
 * isEnabled lets a dispatcher such as VpnListenerGroup skip packet delivery.
 */
package app.cache.manager;

import com.velledex.common.config.BlockedTrafficDetectionConfig;

import java.net.SocketAddress;

import app.net.callbacks.HttpResponse;

public interface VpnListener {

    void onPacket(HttpResponse packet);

    void onError(Exception ex);

    void onException(Exception ex);

    void onConfigChanged(BlockedTrafficDetectionConfig trafficDetection);

    void onLog(int level, String tag, String text, String exception);

    void onStateChanged(boolean started);

    boolean isEnabled();

    void onBlockedConnection(SocketAddress peerSocketAddress, Exception reason);
}

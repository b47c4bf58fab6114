/*
 * Fans each VpnListener callback out to every registered listener in list order, so a single
 * object can stand in for many. Packets go only to listeners that report themselves enabled at
 * that moment. Errors, exceptions, config, log lines, state changes and blocked connections go to
 * all of them.
 */
package app.cache.manager;

import com.velledex.common.config.BlockedTrafficDetectionConfig;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

import app.net.callbacks.HttpResponse;
import app.logging.LoggerProvider;

public class VpnListenerGroup implements VpnListener {

    public static final Logger log =
            LoggerProvider.INSTANCE.loggerFactory.getLogger(VpnListenerGroup.class.getSimpleName());

    /**
     * Listeners are added directly to this public list; an empty list drops every event.
     */
    public final List<VpnListener> listeners = new ArrayList<>();

    @Override
    public void onPacket(HttpResponse packet) {
        // isEnabled is asked again for each packet, so a listener can toggle delivery between
        // packets.
        for (VpnListener listener : listeners) {
            if (listener.isEnabled()) {
                listener.onPacket(packet);
            }
        }
    }

    @Override
    public void onError(Exception error) {
        for (VpnListener listener : listeners) {
            listener.onError(error);
        }
    }

    @Override
    public void onException(Exception ex) {
        for (VpnListener listener : listeners) {
            listener.onException(ex);
        }
    }

    @Override
    public void onConfigChanged(BlockedTrafficDetectionConfig trafficDetection) {
        for (VpnListener listener : listeners) {
            listener.onConfigChanged(trafficDetection);
        }
    }

    @Override
    public void onLog(int level, String tag, String text, String exception) {
        for (VpnListener listener : listeners) {
            listener.onLog(level, tag, text, exception);
        }
    }

    @Override
    public void onStateChanged(boolean started) {
        for (VpnListener listener : listeners) {
            listener.onStateChanged(started);
        }
    }

    @Override
    public boolean isEnabled() {
        // True if any listener is enabled, checked in order with an early return; an empty group
        // reports false.
        for (VpnListener listener : listeners) {
            if (listener.isEnabled()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onBlockedConnection(SocketAddress address, Exception ex) {
        for (VpnListener listener : listeners) {
            listener.onBlockedConnection(address, ex);
        }
    }
}

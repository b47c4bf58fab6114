/*
 * A single heartbeat round, run on each scheduled tick. It probes the configured DNS first; on
 * success it tells each listener onConnected, otherwise onClosed under the manager's lock, and it
 * reports the on-net result to proxyService. Only when not on-net does it probe network DNS, and
 * it then reports the off-net result. A WrappedException counts as a failed probe, and when
 * on-net, off-net is always reported false.
 */
package app.auth.proxy.probe;

import app.cache.error.WrappedException;
import app.net.api.HttpConnection;

public final class HeartbeatProbeTask implements Runnable {
    public final HeartbeatAuthManager heartbeat;

    public HeartbeatProbeTask(HeartbeatAuthManager heartbeatAuthManager) {
        super();
        this.heartbeat = heartbeatAuthManager;
    }

    @Override
    public final void run() {
        boolean onNet;
        boolean offNet = false;

        HeartbeatAuthManager.LOGGER.warn("HB: probing...");

        try {
            onNet = this.heartbeat.probeConfiguredDns();
        } catch (WrappedException ex) {
            HeartbeatAuthManager.LOGGER.warn("HB: missing field " + ex.getMessage());
            onNet = false;
        }

        HeartbeatAuthManager.LOGGER.warn("HB: probe valid={}", onNet);

        if (onNet) {
            this.heartbeat.notifyListeners();
        } else {
            // Same monitor that addListener and removeListener synchronize on, so the list cannot
            // change during iteration.
            synchronized (this.heartbeat) {
                for (HttpConnection.Listener listener : this.heartbeat.listeners) {
                    listener.onClosed();
                }
            }
        }
        this.heartbeat.proxyService.notifyOnNetChanged(onNet);

        if (!onNet) {
            try {
                offNet = this.heartbeat.probeNetworkDns();
            } catch (WrappedException ex) {
                HeartbeatAuthManager.LOGGER.warn("HB: missing field " + ex.getMessage());
            }
        }
        this.heartbeat.proxyService.notifyOffNetChanged(offNet);
    }
}

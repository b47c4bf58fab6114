package app.cache.manager;

import app.prefs.ResultCallback;

/**
 * Told by the transfer observer, with the connection id, when a response has been read in full:
 * the request no longer counts as an outstanding Wi-Fi request of the load balancer.
 */
public class ResponseCompleteCallback implements ResultCallback<Integer> {
    public final NetworkBondingManager manager;

    public ResponseCompleteCallback(NetworkBondingManager manager) {
        this.manager = manager;
    }

    @Override
    public void callback(Integer connectionId) {
        // A null id is ignored, as is a manager whose load balancer isn't set.
        if (connectionId != null && manager.loadBalancer != null) {
            manager.loadBalancer.handles.remove(connectionId);
        }
    }
}

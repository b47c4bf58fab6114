/*
 * Decides what to do after a reader restart check. A TRUE result reports no connectivity for all
 * types. Null or FALSE restarts with zero delay, clearing cache but not blocks.
 */
package app.dns2;

import com.velledex.agent.messaging.model.ConnectionType;

import app.prefs.ResultCallback;

public class ReaderRestartCallback implements ResultCallback {
    public final DnsManager manager;
    public final ConnectionType type;

    public ReaderRestartCallback(DnsManager manager, ConnectionType type) {
        this.manager = manager;
        this.type = type;
    }

    @Override
    public void callback(Object result) {
        final Boolean noConnectivity = (Boolean)result;
        try {
            if (noConnectivity != null && noConnectivity) {
                DnsManager.log.error("No connectivity with "+ manager.network.getConnectionType() +" reader, not restarting");
                manager.addressProvider.onNoConnectivity(ConnectionType.ALL);
            } else {
                DnsManager.log.error(manager.network.getConnectionType() +" has connectivity but reader bad, restarting VPN");
                manager.addressProvider.restart("Recreated DNS excessively", 0L, true, false);
            }
        } finally {
            // Runs in finally, so the in-progress flag for this connection type is cleared even if
            // the branch above throws.
            manager.restartInProgress[ type.ordinal() ].set(false);
        }
    }
}

package app.cache.manager;

import com.velledex.agent.messaging.model.ConnectionType;

import app.cache.forwarding.PassThroughHandler;
import app.prefs.ResultCallback;
import app.stats.schema.DomainStatisticTable;

/**
 * Result of binding a handler's socket to a network: when the socket could not be bound, the
 * request goes out on the default network and is not counted as bonded.
 */
public class BondingModeCallback implements ResultCallback<Boolean> {
    public final NetworkBondingManager manager;
    public final PassThroughHandler handler;
    public final ConnectionType connectionType;

    public BondingModeCallback(NetworkBondingManager manager, PassThroughHandler handler, ConnectionType connectionType) {
        this.manager = manager;
        this.handler = handler;
        this.connectionType = connectionType;
    }

    @Override
    public void callback(Boolean bound) {
        // A null result counts as not bound, the same as false. A successful bind leaves the
        // handler's bond mode as it was.
        if (!Boolean.TRUE.equals(bound)) {
            NetworkBondingManager.log.debug("id={} not bound to {}", handler.connectionId, connectionType);
            handler.setBondMode(DomainStatisticTable.BondingMode.WIFI_BONDING_DISABLED);
        }
    }
}

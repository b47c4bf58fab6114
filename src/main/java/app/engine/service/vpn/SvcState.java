package app.engine.service.vpn;

import com.velledex.agent.messaging.model.ConnectionType;

import app.logging.LoggerProvider;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/**
 * The VPN service's per-network state: the connection type seen last, the network test state
 * (0 untested, 3 pending, 2 blocked, 1 ok), and the pending / permission-granted flags, which
 * callers guard by synchronizing on this object.
 */
public class SvcState {

    public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(SvcState.class.getSimpleName());

    /**
     * Atomic so the test state can be read and set without synchronizing on this object, unlike
     * pending and permissionGranted.
     */
    public final AtomicInteger networkTesting = new AtomicInteger(0);
    /**
     * Volatile so the type written by one thread is seen by readers that hold no lock.
     */
    public volatile ConnectionType connectionType;
    public long lastToastTime;
    public boolean pending;
    public boolean permissionGranted;

    public AtomicInteger getNetworkTesting() {
        return networkTesting;
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    /** Forgets the network test result, so the next resume tests the network again. */
    public void reset() {
        // Only the test state goes back to 0. The connection type and the flags keep their values.
        networkTesting.set(0);
    }
}

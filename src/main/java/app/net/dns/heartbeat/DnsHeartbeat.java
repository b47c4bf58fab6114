/*
 * Schedules a recurring DNS heartbeat and holds the state its runs share: the transaction-id
 * counter, the address pair last queried, the cached query packet and its DNS payload offset.
 * start replaces any scheduled task with a new DnsHeartbeatTask and keeps the handle that stop
 * cancels. The task reads and writes these public fields directly and hands each query to a
 * DnsHeartbeatListener.
 */
package app.net.dns.heartbeat;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.WifiBondingConfig;

import app.dns2.DnsHost;
import app.cache.forwarding.ConnectionController;
import app.cache.manager.ProxyControlBase;
import net.ixvevel.codec.IpHeaderParser;
import app.prefs.Marked;
import app.prefs.TaskScheduler;
import app.prefs.Transform;
import app.logging.LoggerProvider;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.slf4j.Logger;

public class DnsHeartbeat {
    public static final Logger log =
            LoggerProvider.INSTANCE.loggerFactory.getLogger(DnsHeartbeat.class.getSimpleName());

    /**
     * Fetched from the global configuration once, when the heartbeat is constructed.
     */
    public final WifiBondingConfig.DNSHeartbeatConfig dnsConfig = MoboConfigInstance.get().getGlobal()
            .getWifiBonding().getDnsHeartbeatConfig();
    public final ConnectionController transport;
    public final DnsHost tcpMonitor;
    public final ProxyControlBase connection;

    /**
     * Holds the last id handed out; nextTransactionId advances it before returning, so the first
     * query gets 2.
     */
    public short transactionId = 1;
    public int heartbeatCounter;
    public Marked.Tag2 statsHook;

    public InetSocketAddress primaryAddress;
    public InetSocketAddress secondaryAddress;
    /**
     * Cached packet; payloadOffset marks where its DNS message, and so its two-byte ID, begins.
     */
    public IpHeaderParser pendingQuery;
    public int payloadOffset;

    public DnsHeartbeat(ConnectionController transport, DnsHost tcpMonitor, ProxyControlBase connection) {
        this.transport = transport;
        this.tcpMonitor = tcpMonitor;
        this.connection = connection;
    }

    public static short nextTransactionId(DnsHeartbeat heartbeat) {
        synchronized (heartbeat) {
            // Ids cycle through 1..32767: after 32767 the next is 1, so the value never turns
            // negative or zero.
            if (heartbeat.transactionId >= 0x7FFF)
                heartbeat.transactionId = 1;
            else
                heartbeat.transactionId++;
            return heartbeat.transactionId;
        }
    }

    /**
     * Runs the heartbeat task every configured interval until {@link #stop()}; a running heartbeat
     * is replaced.
     */
    public synchronized void start(Transform idleSupplier, Transform addressesSupplier, DnsHeartbeatListener callback) {
        stop();
        long interval = dnsConfig.getDnsHeartbeatIntervalMS();
        statsHook = TaskScheduler.INSTANCE.scheduleTask(
                new DnsHeartbeatTask(this, idleSupplier, addressesSupplier, callback), interval, interval);
    }

    public synchronized void stop() {
        if (statsHook != null) {
            statsHook.cancel();
            statsHook = null;
        }
    }

    public interface DnsHeartbeatListener {
        void onQuery(InetSocketAddress primary, InetSocketAddress secondary, IpHeaderParser query) throws IOException;
    }
}

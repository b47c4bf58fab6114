/*
 * Runs one heartbeat: when the transport is enabled and both idle checks pass, it hands the
 * listener a DNS A query for the configured name. While the address pair is unchanged it rewrites
 * the ID of the cached packet; otherwise it builds a new packet. buildQuery places the serialized
 * DNS message after the header bytes UdpPacket writes and stores that offset in the shared
 * heartbeat.
 */
package app.net.dns.heartbeat;

import net.ixvevel.codec.IpHeaderParser;
import net.ixvevel.codec.UdpPacket;
import app.prefs.Diagnostics;
import app.prefs.Transform;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import org.xbill.DNS.DClass;
import org.xbill.DNS.Header;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class DnsHeartbeatTask implements Runnable {
    public final DnsHeartbeat heartbeat;
    public final Transform idleSupplier;
    public final Transform addressesSupplier;
    public final DnsHeartbeat.DnsHeartbeatListener callback;

    public DnsHeartbeatTask(DnsHeartbeat heartbeat, Transform idleSupplier, Transform addressesSupplier,
                            DnsHeartbeat.DnsHeartbeatListener callback) {
        this.heartbeat = heartbeat;
        this.idleSupplier = idleSupplier;
        this.addressesSupplier = addressesSupplier;
        this.callback = callback;
    }

    /* True if the connection (if any) is active, the last connect is older than the connect idle
       threshold and TCP activity was seen within the TCP idle threshold */
    public boolean isIdle() {
        // A zero last-connect time makes isIdle false whatever the other values are.
        long id = heartbeat.transport.getLastConnectTime();
        long ta = heartbeat.tcpMonitor.getLastTcpActivityTimestamp();
        long now = System.currentTimeMillis();

        // Example: with a connect threshold of 10000 ms and a TCP threshold of 5000 ms, a last
        // connect 12000 ms ago and TCP activity 3000 ms ago give true; activity 6000 ms ago gives
        // false.
        return ((heartbeat.connection == null || heartbeat.connection.isActive()) &&
                (id != 0 &&
                        (now - id > heartbeat.dnsConfig.getConnectIdleThresholdMS() &&
                                (now - ta < heartbeat.dnsConfig.getTcpIdleThresholdMS()))));
    }

    /* Build a query */
    public IpHeaderParser buildQuery(String queryServer) throws TextParseException {
        // Name.fromString resolves the configured name relative to the root and throws
        // TextParseException, handled in run, if it cannot be parsed.
        Message query = Message.newQuery(Record.newRecord(Name.fromString(queryServer, Name.root), Type.A, DClass.IN));
        Header dns = query.getHeader();
        dns.setID(DnsHeartbeat.nextTransactionId(heartbeat));
        ByteBuffer queryBuf = ByteBuffer.wrap(query.toWire());
        UdpPacket udp = new UdpPacket(heartbeat.secondaryAddress.getAddress(), heartbeat.primaryAddress.getAddress());
        udp.write(0, heartbeat.primaryAddress, heartbeat.secondaryAddress, queryBuf, true);

        // Sized as the DNS bytes plus the header length and 8 bytes for the UDP header.
        ByteBuffer all = ByteBuffer.allocate(queryBuf.capacity() + udp.headerLength + 8);
        all.put(udp.buffer.array());
        // Records where the DNS message starts; run later writes a new ID at this offset, since
        // the ID is the first two DNS bytes.
        heartbeat.payloadOffset = all.position();
        all.put(queryBuf.array());
        all.rewind();
        return new IpHeaderParser(all);
    }

    @Override
    public void run() {
        Diagnostics.assertTrue(idleSupplier != null);
        // Short-circuits, so isIdle and the supplier are only consulted when the transport is
        // enabled; the supplier must return a Boolean.
        boolean idle = heartbeat.transport.isEnabled() && isIdle() && (Boolean) idleSupplier.func(null);

        if (DnsHeartbeat.log.isInfoEnabled()) {
            // The log arguments call isEnabled, isIdle and the supplier again, so they may not
            // match the values that produced idle.
            DnsHeartbeat.log.info("DNS heartbeat {}: allow={} active={} idle={}", idle,
                    heartbeat.transport.isEnabled(), isIdle(), idleSupplier.func(null));
        }

        if (!idle) return;

        try {
            String queryServer = heartbeat.dnsConfig.getDnsHeartbeatQuery();
            if (++heartbeat.heartbeatCounter % 30 == 0) {
                heartbeat.heartbeatCounter = 0;
                DnsHeartbeat.log.warn("Testing DNS " + heartbeat.heartbeatCounter);
            }

            InetSocketAddress[] addresses = (InetSocketAddress[]) addressesSupplier.func(null);
            if (addresses != null) {
                Diagnostics.assertTrue(addresses.length == 2);
                InetSocketAddress primary = addresses[0];
                InetSocketAddress secondary = addresses[1];

                // Compares address objects by reference, so a supplier returning new but equal
                // addresses causes a rebuild.
                if (heartbeat.pendingQuery != null && primary == heartbeat.primaryAddress
                        && secondary == heartbeat.secondaryAddress) {
                    if (heartbeat.transactionId != 0)
                        DnsHeartbeat.log.warn("Last heartbeat unanswered: {} != {}", 0, heartbeat.transactionId);

                    // Reuse the last query with a new transaction id
                    heartbeat.pendingQuery.buffer.putShort(heartbeat.payloadOffset,
                            DnsHeartbeat.nextTransactionId(heartbeat));
                } else {
                    heartbeat.primaryAddress = primary;
                    heartbeat.secondaryAddress = secondary;
                    heartbeat.pendingQuery = buildQuery(queryServer);
                }
                // Both branches leave the stored pair equal to primary and secondary.
                callback.onQuery(heartbeat.primaryAddress, heartbeat.secondaryAddress, heartbeat.pendingQuery);
            }
        } catch (TextParseException e) {
            DnsHeartbeat.log.error("Bad DNS query " + heartbeat.dnsConfig.getDnsHeartbeatQuery());
            Diagnostics.assertWithMessage(false, "Bad DNS query " + heartbeat.dnsConfig.getDnsHeartbeatQuery());
        } catch (IOException e) {
            DnsHeartbeat.log.warn("Error sending DNS request", e);
        }
    }
}

package app.net.dns.heartbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import net.ixvevel.codec.IpHeaderParser;
import net.ixvevel.codec.UdpPacket;

import org.junit.Test;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Type;

/**
 * The DNS route table: a query read from the tunnel gets a fresh id for upstream, the answer is
 * matched back by that id to the app's original id, and unanswered routes expire.
 */
public class PendingQueriesTest {

    /** The tunnel's packet of an A query for example.test from the app 10.8.0.2 to the DNS 1.2.3.4. */
    public static IpHeaderParser dnsQueryPacket(int id) throws Exception {
        Message query = Message.newQuery(Record.newRecord(Name.fromString("example.test."), Type.A, DClass.IN));
        query.getHeader().setID(id);
        byte[] dns = query.toWire();
        InetAddress app = InetAddress.getByName("10.8.0.2");
        InetAddress server = InetAddress.getByName("1.2.3.4");
        UdpPacket udp = new UdpPacket(app, server);
        // The buffer's capacity covers the IP and UDP headers; the DNS message is copied right
        // after them so the parser sees one complete packet.
        udp.write(0, new InetSocketAddress(app, 40000), new InetSocketAddress(server, 53), ByteBuffer.wrap(dns), true);
        byte[] packet = new byte[udp.buffer.capacity() + dns.length];
        System.arraycopy(udp.buffer.array(), 0, packet, 0, udp.buffer.capacity());
        System.arraycopy(dns, 0, packet, udp.buffer.capacity(), dns.length);
        return new IpHeaderParser(ByteBuffer.wrap(packet));
    }

    @Test
    public void queryIdIsRewrittenAndMatchedBack() throws Exception {
        IpHeaderParser packet = dnsQueryPacket(0x1234);
        // The id is read from the DNS header inside the IP packet.
        assertEquals(0x1234, PendingQueries.readQueryId(packet));

        PendingQueries table = new PendingQueries();
        InetSocketAddress from = new InetSocketAddress("10.8.0.2", 40000);
        InetSocketAddress to = new InetSocketAddress("1.2.3.4", 53);
        // Registering the same app id twice yields two different upstream ids, so two queries the
        // app sent with one id stay apart.
        PendingQueries.PendingQuery first = table.register(0x1234, from, to, false, packet);
        PendingQueries.PendingQuery second = table.register(0x1234, from, to, false, packet);
        assertNotEquals(first.queryId, second.queryId);

        // The DNS message starts after the IP header and the 8-byte UDP header; payloadLength
        // includes that UDP header, hence minus 8. slice puts the DNS header at position 0.
        ByteBuffer dns = ByteBuffer.wrap(packet.buffer.array(), packet.headerLength + 8,
                packet.payloadLength - 8).slice();
        // Writes into the packet's own array, so readQueryId on the packet then sees the new id.
        PendingQueries.writeQueryId(dns, first.queryId);
        assertEquals(first.queryId, PendingQueries.readQueryId(packet));
        assertEquals(first.queryId, new Message(dns).getHeader().getID());

        // remove hands back the route, whose routeId still holds the app's original id for the
        // answer.
        PendingQueries.PendingQuery answered = table.remove(first.queryId);
        assertSame(first, answered);
        assertEquals(0x1234, answered.routeId);
        // A removed route cannot be matched a second time.
        assertNull(table.lookup(first.queryId));
    }

    @Test
    public void cleanupDropsOnlyStaleRoutes() throws Exception {
        PendingQueries table = new PendingQueries();
        IpHeaderParser packet = dnsQueryPacket(1);
        InetSocketAddress from = new InetSocketAddress("10.8.0.2", 40000);
        InetSocketAddress to = new InetSocketAddress("1.2.3.4", 53);
        PendingQueries.PendingQuery stale = table.register(1, from, to, false, packet);
        // Backdated 20 seconds, beyond the 10 second age given to cleanup.
        stale.createdTime = System.currentTimeMillis() - 20_000;
        PendingQueries.PendingQuery fresh = table.register(2, from, to, false, packet);
        fresh.createdTime = System.currentTimeMillis();

        table.cleanup(10_000L);
        assertNull(table.lookup(stale.queryId));
        assertSame(fresh, table.lookup(fresh.queryId));
    }
}

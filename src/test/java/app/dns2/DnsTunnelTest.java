package app.dns2;

import static org.junit.Assert.assertEquals;

import android.net.VpnService;

import com.velledex.cacheengine.vpn.Tunnel;
import com.velledex.cacheengine.vpn.VpnCacheServiceTest;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Message;
import org.xbill.DNS.Section;

import app.cache.forwarding.ChunkBuffer;
import app.net.dns.heartbeat.PendingQueriesTest;
import net.ixvevel.codec.IpHeaderParser;
import server.standin.DnsStandIn;

/**
 * A phone app's DNS query through the tunnel: handed to the VPN service's packet manager as the
 * tunnel's read loop hands it on (the host's poll of the tunnel never reports data), it goes to the
 * network's DNS server (a stand-in on loopback), and the answer is written back into the tunnel
 * under the query's own id.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VpnCacheServiceTest.ShadowVpnBuilder.class, DnsTunnelTest.ShadowVpnProtect.class})
public class DnsTunnelTest {

    /** The host's side of protect() for a datagram socket (the platform's own reads an Android-only
     * descriptor): here no route leads back into the tunnel, so there is nothing to protect. */
    @Implements(VpnService.class)
    public static class ShadowVpnProtect extends ShadowVpnService {
        /**
         * Returning true reports the socket as protected without touching it.
         */
        @Implementation
        protected boolean protect(DatagramSocket socket) {
            return true;
        }
    }

    @Test
    public void answerComesBackThroughTheTunnel() throws Exception {
        try (DnsStandIn dns = new DnsStandIn(new InetSocketAddress(InetAddress.getLoopbackAddress(), 53), 60_000);
                Tunnel tunnel = new Tunnel()) {
            // The answer expected at the end comes from this entry.
            dns.addresses.put("example.test", "192.0.2.7");
            ChunkBuffer packet = new ChunkBuffer(0, PendingQueriesTest.dnsQueryPacket(0x1234).buffer.array());
            packet.buffer.flip();
            // The packet is handed over directly, as the read loop would, because the host's poll
            // of the tunnel never reports data.
            tunnel.service.pManager.onPacketReceived(packet);

            // The bytes the service writes back into the tunnel are read through the interface's
            // descriptor.
            Path tun = Paths.get("/proc/self/fd/" + tunnel.service.mInterface.getFd());
            // The reply is written later, so wait until the descriptor holds data before reading
            // it.
            Tunnel.waitFor(() -> tun.toFile().length() > 0);
            IpHeaderParser reply = new IpHeaderParser(ByteBuffer.wrap(Files.readAllBytes(tun)));
            // The DNS message starts after the IP header and the 8-byte UDP header. Its length is
            // the IP payload minus those 8 bytes.
            Message answer = new Message(ByteBuffer.wrap(reply.buffer.array(), reply.headerLength + 8,
                    reply.payloadLength - 8).slice());
            // The reply carries the id of the query, 0x1234.
            assertEquals(0x1234, answer.getHeader().getID());
            assertEquals(InetAddress.getByName("192.0.2.7"),
                    ((ARecord) answer.getSectionArray(Section.ANSWER)[0]).getAddress());
        }
    }
}

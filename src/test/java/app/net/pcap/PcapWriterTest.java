package app.net.pcap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.pkts.Pcap;
import io.pkts.packet.TCPPacket;
import io.pkts.packet.UDPPacket;
import io.pkts.protocol.Protocol;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.ixvevel.codec.TcpHeaderParser;
import net.ixvevel.codec.TcpPacketBuilder;
import net.ixvevel.codec.UdpPacket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tunnel packets recorded by PcapWriter read back from the capture file with their ports and
 * payload; reopening the capture rolls the previous file aside.
 */
public class PcapWriterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void recordedPacketsReadBackFromCapture() throws Exception {
        File capture = new File(tmp.getRoot(), "tunnel.pcap");
        PcapWriter writer = new PcapWriter();
        writer.openPcapFile(capture);

        InetAddress client = InetAddress.getByName("10.8.0.2");
        InetAddress server = InetAddress.getByName("1.2.3.4");
        byte[] dns = "query-bytes".getBytes(StandardCharsets.US_ASCII);
        UdpPacket udp = new UdpPacket(client, server);
        // The payload is passed to recordPacket alongside the packet and must come back as the
        // captured UDP payload.
        udp.write(0, new InetSocketAddress(client, 40000), new InetSocketAddress(server, 53), ByteBuffer.wrap(dns), true);
        writer.recordPacket(udp, ByteBuffer.wrap(dns));

        TcpPacketBuilder tcp = new TcpPacketBuilder(server, 443, client, 51000, 20);
        // SYN and ACK flags, so the captured segment reads back with isSYN true.
        tcp.finalizeChecksum(1, 5L, 6L, TcpHeaderParser.SYN | TcpHeaderParser.ACK);
        // No payload: the segment is headers only.
        writer.recordPacket(tcp, null);
        // Closed before reading, so everything recorded is in the file.
        writer.closePcapFile();

        final List<Object> seen = new ArrayList<>();
        Pcap pcap = Pcap.openStream(capture);
        // Returning true keeps the loop going over every packet.
        pcap.loop(packet -> {
            if (packet.hasProtocol(Protocol.UDP)) {
                UDPPacket u = (UDPPacket) packet.getPacket(Protocol.UDP);
                seen.add("udp " + u.getSourcePort() + ">" + u.getDestinationPort());
                // The UDP payload is its own entry, so two packets give three entries.
                seen.add(u.getPayload().getArray());
            } else if (packet.hasProtocol(Protocol.TCP)) {
                TCPPacket t = (TCPPacket) packet.getPacket(Protocol.TCP);
                seen.add("tcp " + t.getSourcePort() + ">" + t.getDestinationPort() + " syn=" + t.isSYN());
            }
            return true;
        });
        pcap.close();

        assertEquals(3, seen.size());
        assertEquals("udp 40000>53", seen.get(0));
        assertArrayEquals(dns, (byte[]) seen.get(1));
        assertEquals("tcp 443>51000 syn=true", seen.get(2));

        // a new capture moves the old one to .1 and starts empty (global header only)
        writer.openPcapFile(capture);
        writer.closePcapFile();
        // 24 bytes is the pcap global header, so a larger file means the moved capture kept its
        // packets.
        assertTrue(new File(capture.getPath() + ".1").length() > 24);
        assertEquals(24, capture.length());
    }
}

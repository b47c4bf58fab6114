package net.ixvevel.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.cache.forwarding.ChunkBuffer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/**
 * Packets built for the tunnel parse back to what was written and carry valid IP, UDP and TCP
 * checksums (each checked here by summing the packet independently).
 */
public class PacketCodecTest {

    /** Ones-complement sum of 16-bit words; a correct checksum makes the whole range sum to 0xFFFF. */
    static int onesSum(byte[] data, int start, int len, int initial) {
        long sum = initial;
        for (int i = 0; i < len; i += 2) {
            int hi = data[start + i] & 0xff;
            int lo = i + 1 < len ? data[start + i + 1] & 0xff : 0;
            sum += (hi << 8) | lo;
            sum = (sum & 0xffff) + (sum >> 16);
        }
        return (int) sum;
    }

    static int pseudoSum(byte[] packet, int protocol, int transportLength) {
        byte[] pseudo = new byte[12];
        System.arraycopy(packet, 12, pseudo, 0, 8);
        pseudo[9] = (byte) protocol;
        pseudo[10] = (byte) (transportLength >> 8);
        pseudo[11] = (byte) transportLength;
        return onesSum(pseudo, 0, 12, 0);
    }

    @Test
    public void udpAnswerParsesBackWithValidChecksums() throws Exception {
        InetAddress client = InetAddress.getByName("10.8.0.2");
        InetAddress server = InetAddress.getByName("1.2.3.4");
        byte[] dns = "dns-answer-bytes".getBytes(StandardCharsets.US_ASCII);

        UdpPacket udp = new UdpPacket(server, client);
        udp.write(7, new InetSocketAddress(server, 53), new InetSocketAddress(client, 40000),
                ByteBuffer.wrap(dns), true);

        byte[] packet = new byte[udp.buffer.capacity() + dns.length];
        System.arraycopy(udp.buffer.array(), 0, packet, 0, udp.buffer.capacity());
        System.arraycopy(dns, 0, packet, udp.buffer.capacity(), dns.length);

        IpHeaderParser ip = new IpHeaderParser(ByteBuffer.wrap(packet));
        assertEquals(4, ip.version);
        assertEquals(IpHeaderParser.UDP, ip.protocol);
        assertEquals(server, ip.source);
        assertEquals(client, ip.destination);
        assertEquals(20, ip.headerLength);
        assertEquals(8 + dns.length, ip.payloadLength);
        assertEquals(64, packet[8] & 0xff);

        assertEquals("IPv4 header checksum", 0xffff, onesSum(packet, 0, 20, 0));
        int udpLength = 8 + dns.length;
        assertEquals(udpLength, ((packet[24] & 0xff) << 8) | (packet[25] & 0xff));
        assertEquals("UDP checksum", 0xffff,
                onesSum(packet, 20, udpLength, pseudoSum(packet, 17, udpLength)));
        assertEquals(53, ((packet[20] & 0xff) << 8) | (packet[21] & 0xff));
        assertEquals(40000, ((packet[22] & 0xff) << 8) | (packet[23] & 0xff));
    }

    @Test
    public void tcpSynAckParsesBackWithValidChecksum() throws Exception {
        InetAddress client = InetAddress.getByName("10.8.0.2");
        InetAddress server = InetAddress.getByName("93.184.216.34");
        TcpPacketBuilder tcp = new TcpPacketBuilder(server, 443, client, 51000, 20);
        tcp.setWindow(65535);
        tcp.finalizeChecksum(1, 1000L, 2001L, TcpHeaderParser.SYN | TcpHeaderParser.ACK);

        byte[] packet = tcp.buffer.array();
        IpHeaderParser ip = new IpHeaderParser(ByteBuffer.wrap(packet));
        assertEquals(IpHeaderParser.TCP, ip.protocol);
        assertEquals(40, ((packet[2] & 0xff) << 8) | (packet[3] & 0xff));
        assertEquals("IPv4 header checksum", 0xffff, onesSum(packet, 0, 20, 0));
        assertEquals("TCP checksum", 0xffff, onesSum(packet, 20, 20, pseudoSum(packet, 6, 20)));

        TcpHeaderParser parsed = new TcpHeaderParser(new ChunkBuffer(0, packet), ip.headerLength, ip.payloadLength);
        assertEquals(443, parsed.sourcePort);
        assertEquals(51000, parsed.destPort);
        assertEquals(1000L, parsed.seq);
        assertEquals(2001L, parsed.ack);
        assertTrue(parsed.hasFlag(TcpHeaderParser.SYN));
        assertTrue(parsed.hasFlag(TcpHeaderParser.ACK));
        assertEquals(0, parsed.payloadLength);
        assertEquals("SYN|ACK", parsed.getFlagsString());
    }

    /** A TCP segment (no IP header) whose header carries the given options after the fixed 20 bytes. */
    static byte[] tcpSegmentWithOptions(int... options) {
        byte[] segment = new byte[20 + options.length];
        segment[12] = (byte) ((segment.length / 4) << 4);
        segment[13] = TcpHeaderParser.SYN;
        for (int i = 0; i < options.length; i++) {
            segment[20 + i] = (byte) options[i];
        }
        return segment;
    }

    @Test(timeout = 10_000)
    public void optionWithLengthBelowTwoEndsOptionParsing() {
        // an MSS option whose length byte is 0, then a window scale that is not reached
        byte[] segment = tcpSegmentWithOptions(2, 0, 0x05, 0xb4, 3, 3, 7, 1);
        TcpHeaderParser parsed = new TcpHeaderParser(new ChunkBuffer(0, segment), 0, segment.length);
        assertTrue(parsed.hasFlag(TcpHeaderParser.SYN));
        assertEquals(0, parsed.payloadLength);
        assertFalse(parsed.hasWindowScale);
    }

    @Test
    public void timestampAboveTwoToThe31IsReadUnsigned() {
        // NOP, NOP, timestamps: value 0x80000001, echo 0xfffffffe
        byte[] segment = tcpSegmentWithOptions(1, 1, 8, 10, 0x80, 0, 0, 1, 0xff, 0xff, 0xff, 0xfe);
        TcpHeaderParser parsed = new TcpHeaderParser(new ChunkBuffer(0, segment), 0, segment.length);
        assertTrue(parsed.hasTimestamps);
        assertEquals(0x80000001L, parsed.getTsVal());
        assertEquals(0xfffffffeL, parsed.tsEcho);
    }

    @Test
    public void ipv6UdpChecksumCoversPseudoHeader() throws Exception {
        InetAddress client = InetAddress.getByName("fd12:3456:789a:1::2");
        InetAddress server = InetAddress.getByName("2606:4700:4700::1234");
        byte[] dns = new byte[]{1, 2, 3, 4, 5};
        UdpPacket udp = new UdpPacket(server, client);
        udp.write(0, new InetSocketAddress(server, 53), new InetSocketAddress(client, 41000),
                ByteBuffer.wrap(dns), false);

        byte[] packet = new byte[udp.buffer.capacity() + dns.length];
        System.arraycopy(udp.buffer.array(), 0, packet, 0, udp.buffer.capacity());
        System.arraycopy(dns, 0, packet, udp.buffer.capacity(), dns.length);
        IpHeaderParser ip = new IpHeaderParser(ByteBuffer.wrap(packet));
        assertEquals(6, ip.version);
        assertEquals(IpHeaderParser.UDP, ip.protocol);
        assertEquals(server, ip.source);
        assertEquals(client, ip.destination);
        assertEquals(8 + dns.length, ip.payloadLength);

        byte[] pseudo = new byte[40];
        System.arraycopy(packet, 8, pseudo, 0, 32);
        int len = 8 + dns.length;
        pseudo[34] = (byte) (len >> 8);
        pseudo[35] = (byte) len;
        pseudo[39] = 17;
        assertEquals("UDP/IPv6 checksum", 0xffff, onesSum(packet, 40, len, onesSum(pseudo, 0, 40, 0)));
    }

    /** A gQUIC client packet (connection id, version, the given packet number flags and length) carrying a CHLO. */
    static ByteBuffer quicHello(int pnFlags, int pnLen, String... tagsAndValues) {
        ByteBuffer b = ByteBuffer.allocate(200).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) (0x09 | pnFlags)).put(new byte[8]).put("Q039".getBytes(StandardCharsets.US_ASCII));
        b.put(new byte[pnLen + 12]).put((byte) 0xA0).put((byte) 1).putShort((short) 0);
        b.put("CHLO".getBytes(StandardCharsets.US_ASCII)).putInt(tagsAndValues.length / 2);
        int end = 0;
        for (int i = 0; i < tagsAndValues.length; i += 2) {
            end += tagsAndValues[i + 1].length();
            b.put(tagsAndValues[i].getBytes(StandardCharsets.US_ASCII)).putInt(end);
        }
        for (int i = 1; i < tagsAndValues.length; i += 2) {
            b.put(tagsAndValues[i].getBytes(StandardCharsets.US_ASCII));
        }
        b.flip();
        return b;
    }

    @Test
    public void quicHelloWithSixBytePacketNumberGivesItsHostname() {
        assertEquals("example.com", new QuicHelloParser(quicHello(0x30, 6, "SNI\0", "example.com")).hostname);
    }

    @Test
    public void quicHostnameIsTheSniTagNotTheFirstTag() {
        assertEquals("example.com",
                new QuicHelloParser(quicHello(0x10, 2, "PAD\0", "----", "SNI\0", "example.com")).hostname);
    }

    /** A TLS ClientHello record after pad header bytes, with an empty extension and then the SNI for host. */
    static byte[] clientHello(int pad, String host) {
        byte[] name = host.getBytes(StandardCharsets.US_ASCII);
        int extLen = 4 + 9 + name.length;
        int helloLen = 2 + 32 + 1 + 4 + 2 + 2 + extLen;
        ByteBuffer b = ByteBuffer.allocate(pad + 9 + helloLen);
        b.position(pad);
        b.put((byte) 0x16).putShort((short) 0x0301).putShort((short) (4 + helloLen));
        b.put((byte) 1).put((byte) 0).putShort((short) helloLen).putShort((short) 0x0303).put(new byte[32]);
        b.put((byte) 0).putShort((short) 2).putShort((short) 0x1301).put((byte) 1).put((byte) 0);
        b.putShort((short) extLen).putShort((short) 0x17).putShort((short) 0);
        b.putShort((short) 0).putShort((short) (5 + name.length)).putShort((short) (3 + name.length));
        b.put((byte) 0).putShort((short) name.length).put(name);
        return b.array();
    }

    @Test
    public void clientHelloCutInItsExtensionsIsAFailureNotAnException() {
        byte[] hello = clientHello(40, "example.com");
        StringBuilder sb = new StringBuilder();
        assertEquals(11, TlsPacketUtils.parseSni(hello, 40, hello.length - 40, sb));
        assertEquals("example.com", sb.toString());
        // the SNI extension was not captured, or only part of the name was
        byte[] cut = Arrays.copyOf(clientHello(0, "example.com"), hello.length - 40 - 20);
        assertEquals(-1, TlsPacketUtils.parseSni(cut, 0, cut.length, new StringBuilder()));
        assertEquals(-1, TlsPacketUtils.parseSni(hello, 40, hello.length - 40 - 5, new StringBuilder()));
    }
}

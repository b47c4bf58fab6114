/*
 * Writes captured TCP and UDP packets to a pcap file using the pkts library. Each packet is
 * wrapped in a pcap record header stamped with the current time and a fixed 14-byte Ethernet
 * header with zero MACs. It is then split into IP header, transport header and payload views over
 * the caller's arrays. openPcapFile rotates older captures and installs the output stream, the
 * record methods write only while that stream exists, and closePcapFile closes and clears it;
 * writeLock guards every access to the stream.
 */
package app.net.pcap;

import net.ixvevel.codec.IpHeaderParser;
import net.ixvevel.codec.IpPacketBuilder;
import net.ixvevel.codec.TcpHeaderParser;
import net.ixvevel.codec.TcpPacketBuilder;
import net.ixvevel.codec.UdpPacket;
import app.prefs.FileUtils;
import app.logging.LoggerProvider;

import io.pkts.PcapOutputStream;
import io.pkts.buffer.Buffer;
import io.pkts.buffer.Buffers;
import io.pkts.frame.PcapGlobalHeader;
import io.pkts.frame.PcapRecordHeader;
import io.pkts.packet.IPPacket;
import io.pkts.packet.TransportPacket;
import io.pkts.packet.impl.IPv4PacketImpl;
import io.pkts.packet.impl.IPv6PacketImpl;
import io.pkts.packet.impl.MACPacketImpl;
import io.pkts.packet.impl.PCapPacketImpl;
import io.pkts.packet.impl.TcpPacketImpl;
import io.pkts.packet.impl.UdpPacketImpl;
import io.pkts.protocol.Protocol;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.slf4j.Logger;

/**
 * Class that writes PCAP records
 *
 */
public class PcapWriter implements PcapSink {

    public static final Logger log =
            LoggerProvider.INSTANCE.loggerFactory.getLogger(PcapWriter.class.getSimpleName());

    /**
     * Fake ethernet header bytes: two 6 byte MACs (all zeros),
     * 2 byte type = IPv4
     */
    public static final byte[] fakeEthernetHeader = new byte[] {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x08, 0x00
    };

    /**
     * The pcap writer lock
     */
    public final Object writeLock = new Object();

    /**
     * The resuable ethernet header
     */
    public final Buffer pcapHeader;

    /**
     * The pcap writer instance
     */
    public PcapOutputStream pcapWriter;

    public PcapWriter() {
        byte[] temp = fakeEthernetHeader;
        if (temp == null || temp.length == 0) {
            throw new IllegalArgumentException("the buffer cannot be null or empty");
        }
        // The template is copied so the wrapped Buffer does not share the static array.
        byte[] dup = new byte[temp.length];
        System.arraycopy(temp, 0, dup, 0, temp.length);

        // This single Buffer is reused as the Ethernet layer of every packet recorded.
        pcapHeader = Buffers.wrap(dup);
    }

    /**
     * Wraps the first bytes of the given buffer in a fake ethernet frame
     * stamped with the current system time.
     *
     * @param pkt the packet buffer
     * @param packetLength the number of bytes to wrap
     * @param ipVersion the IP version (4 or 6)
     * @return the IP packet on top of the fake ethernet frame
     */
    public final IPPacket wrapInEthernet(final ByteBuffer pkt,
            final int packetLength, final int ipVersion) throws IOException {
        // pcap header
        long write = System.currentTimeMillis();
        // 16 bytes for the record header; only the timestamp at offsets 0 and 4 is filled, and the
        // other 8 bytes stay zero.
        byte[] pcapHdrData = new byte[16];
        Buffer pcapHdrDataBuf = Buffers.wrap(pcapHdrData);
        // Splits milliseconds into seconds and microseconds: 1234567 ms gives 1234 s and 567000
        // µs.
        pcapHdrDataBuf.setUnsignedInt(0, write / 1000L);
        pcapHdrDataBuf.setUnsignedInt(4, write % 1000L * 1000L);
        final PcapRecordHeader pcapHdrBuf = new PcapRecordHeader(ByteOrder.LITTLE_ENDIAN, pcapHdrDataBuf);
        final PCapPacketImpl pcapHdr = new PCapPacketImpl(pcapHdrBuf, null);

        // ethernet header
        final Buffer ethBuf = pcapHeader;
        int ethHeaderLength = fakeEthernetHeader.length;
        // pcapHeader wraps a copy of the 14-byte template, so this check passes for the Buffer
        // built in the constructor.
        if (ethBuf.capacity() != 14) {
            throw new IllegalArgumentException("Not enough bytes to create this header");
        }
        final MACPacketImpl eth = new MACPacketImpl(Protocol.ETHERNET_II, pcapHdr, ethBuf, null);

        // Any version other than 4 takes the IPv6 branch. The IP layer wraps array indexes 0 to
        // packetLength whatever the buffer's position; callers pass the IP header length, so it
        // covers only the header.
        if (ipVersion == 4) {
            return (new IPv4PacketImpl(eth, Buffers.wrap(
                    pkt.array(), 0, packetLength), 0, null));
        } else {
            return (new IPv6PacketImpl(eth, Buffers.wrap(
                    pkt.array(), 0, packetLength), 6, null));
        }
    }

    /**
     * Rotates existing pcap files and opens a new one.
     *
     * @param baseOut the pcap file to write
     */
    public void openPcapFile(final File baseOut) throws FileNotFoundException {

        // Rotation only runs when the target already exists.
        if (baseOut.exists()) {
            String path = baseOut.getPath();

            final String storageDirs[] = FileUtils.storageDirs;

            int rollCount = 3;
            int success = 0;

            // Walks from the oldest slot down: for x = 3, 2, 1 it moves path.2 to path.3, path.1
            // to path.2 and path to path.1, so each file is moved before its target is
            // overwritten, keeping up to three older captures.
            for (int x = rollCount; x > 0; x--) {
                String oldPath = x > 1 ? path + "." + (x - 1) : path;
                File oldFile = new File(oldPath);

                if (oldFile.exists() && oldFile.isFile()) {
                    File newFile = new File(path + "." + (x));

                    // if rename fails, try copy
                    if ((newFile.exists() && !newFile.delete())
                            || !oldFile.renameTo(newFile)) {
                        // Reached when an existing target cannot be deleted or the rename fails;
                        // the content is copied instead and the old file stays in place.
                        try {
                            FileUtils.copyFile(
                                new File(oldFile.getAbsolutePath()),
                                new File(newFile.getAbsolutePath()), false);
                        } catch (IOException ex) {
                            // A failed copy does not count toward success, and the loop moves on
                            // to the next slot.
                            continue;
                        }
                    }

                    ++success;
                }
            }

            // The error is logged only when no slot was moved at all; partial rotation passes
            // silently.
            if (success < 1) {
                log.error("Unable to rotate pcap files");
            }
        }

        // Opened without append, so the base file is truncated.
        final FileOutputStream fos = new FileOutputStream(baseOut, false);
        final BufferedOutputStream bos = new BufferedOutputStream(fos);

        synchronized (writeLock) {
            // An open writer is kept as is, so closePcapFile must run first for a new file to
            // receive records.
            if (pcapWriter == null) {
                pcapWriter = PcapOutputStream.create(PcapGlobalHeader.createDefaultHeader(), bos);
            }
        }

        log.warn("Pcap file: {}", baseOut);
    }

    /**
     * Writes out and closes the current capture; the next openPcapFile starts a new one.
     */
    public void closePcapFile() {
        synchronized (writeLock) {
            if (pcapWriter != null) {
                try {
                    pcapWriter.close();
                } catch (IOException e) {
                    log.error("Error closing pcap file", e);
                }
                // Cleared even when close fails, so later records are dropped and openPcapFile can
                // install a new writer.
                pcapWriter = null;
            }
        }
    }

    public void recordPacket(final IpPacketBuilder packet,
            final ByteBuffer data) throws IOException {

        TransportPacket spkt = null;

        // Only protocol 6 with a TcpPacketBuilder and protocol 17 with a UdpPacket are recorded; a
        // mismatched builder leaves spkt null and the packet is skipped without a log line.
        switch(packet.getProtocol()) {
            case 6: // TCP
                if (packet instanceof TcpPacketBuilder) {
                    final TcpPacketImpl tcp;
                    final TcpPacketBuilder tcpPacket = (TcpPacketBuilder) packet;
                    // Slices one array by index: with a 20-byte IP header and a 20-byte TCP
                    // header, IP covers 0..20 and TCP 20..40; the payload runs from data's
                    // position to its limit, or is absent when data is null.
                    tcp = new TcpPacketImpl(wrapInEthernet(packet.buffer,
                            packet.headerLength, packet.ipVersion),
                            Buffers.wrap(packet.buffer.array(),
                            packet.headerLength, packet.headerLength + tcpPacket.headerLength2),
                            null, data == null ? null
                            : Buffers.wrap(data.array(), data.position(),
                                    data.position() + data.remaining()));
                    spkt = tcp;
                }
                break;
            case 17: // UDP
                if (packet instanceof UdpPacket) {
                    final UdpPacketImpl udp;
                    // The UDP header is the fixed 8 bytes after the IP header.
                    udp = new UdpPacketImpl(wrapInEthernet(packet.buffer,
                            packet.headerLength, packet.ipVersion),
                            Buffers.wrap(packet.buffer.array(),
                            packet.headerLength, packet.headerLength + 8),
                            data == null ? null : Buffers.wrap(data.array(),
                                    data.position(), data.position() + data.remaining()));
                    spkt = udp;
                }
                break;
            default:
                log.warn("Unhandled protocol: {}", packet.getProtocol());
                break;
        }

        synchronized (writeLock) {
            // Nothing is written when no file is open or the packet was not handled.
            if (pcapWriter != null && spkt != null) {
                pcapWriter.write(spkt);
            }
        }
    }

    /**
     * Records a TCP packet
     *
     * @param packet IP header of the packet
     * @param tcp TCP header of the packet
     */
    public void recordTcpPacket(IpHeaderParser packet, TcpHeaderParser tcp)
            throws IOException {
        TcpPacketImpl spkt = null;


        switch(packet.protocol) {
            case 6: // TCP
                // The IP layer comes from packet.buffer, while the TCP header and payload are
                // sliced from tcp.packet.buffer; a zero payloadLength gives no payload.
                spkt = new TcpPacketImpl(wrapInEthernet(packet.buffer,
                        packet.headerLength, packet.version),
                        Buffers.wrap(tcp.packet.buffer.array(),
                        packet.headerLength, packet.headerLength + tcp.headerLength),
                        null, tcp.payloadLength == 0 ? null
                        : Buffers.wrap(tcp.packet.buffer.array(),
                                tcp.getHeaderEnd(),
                                tcp.getHeaderEnd() + tcp.payloadLength));
                break;
            default:
                log.warn("Unhandled protocol: {}", packet.protocol);
                break;
        }

        synchronized (writeLock) {
            if (pcapWriter != null && spkt != null) {
                pcapWriter.write(spkt);
            }
        }
    }

    /**
     * Records a UDP packet
     *
     * @param packet IP header of the packet
     * @param data buffer holding the packet
     */
    public void recordUdpPacket(final IpHeaderParser packet, final ByteBuffer data)
            throws IOException {
        UdpPacketImpl spkt = null;

        switch(packet.protocol) {
            case 17: // UDP
                // Header and payload are sliced from data rather than packet.buffer. With a
                // 20-byte IP header and payloadLength 40, the UDP header spans 20..28 and the
                // payload 28..60, so payloadLength is counted from the end of the IP header.
                spkt = new UdpPacketImpl(wrapInEthernet(packet.buffer,
                                packet.headerLength, packet.version),
                                Buffers.wrap(data.array(), packet.headerLength,
                                        packet.headerLength + 8),
                                packet.payloadLength == 0 ? null
                                        : Buffers.wrap(data.array(),
                                                packet.headerLength + 8,
                                                packet.headerLength + packet.payloadLength));
                break;
            default:
                log.warn("Unhandled protocol: {}", packet.protocol);
                break;
        }

        synchronized (writeLock) {
            if (pcapWriter != null && spkt != null) {
                pcapWriter.write(spkt);
            }
        }
    }
}

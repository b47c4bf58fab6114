package app.cache.forwarding;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velledex.cacheengine.vpn.Tunnel;
import com.velledex.cacheengine.vpn.VpnApplication;
import com.velledex.cacheengine.vpn.VpnCacheService;
import com.velledex.cacheengine.vpn.VpnCacheServiceTest;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import app.console.MmcIntervalConfig;
import app.core.engine.component.VpnComponentImpl;
import net.ixvevel.codec.TcpHeaderParser;
import net.ixvevel.codec.TcpPacketBuilder;

/**
 * A phone app's plain-HTTP GETs through the tunnel: their TCP segments are handed to the VPN
 * service's packet manager as the tunnel's read loop hands them on (the host's poll of the tunnel
 * never reports data), the proxy takes them to the web server on loopback port 80, and the
 * answers come back as segments the service writes into the tunnel. Once the stats reports have
 * made the site one the cache allocator gives an account, a cacheable page is served from the
 * cache the second time.
 * An answer that only the origin's close ends reaches the phone app whole, followed by the FIN.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VpnCacheServiceTest.ShadowVpnBuilder.class)
public class TunnelRequestTest {

    /** The tunnel's device, as the service holds it open; read from its start on. */
    private Path tun;
    /**
     * Bytes of tun already handed out by next(); each packet is returned once.
     */
    private int read;
    /**
     * Each get() uses a fresh source port, so its connection never meets an earlier one's state.
     */
    private int nextPort = 40000;
    private static final String CLOSE_ENDED = "HTTP/1.1 200 OK\r\nConnection: close\r\n\r\nhello";
    /** Whether the last get() saw the app's FIN. */
    private boolean fin;

    @Test
    public void secondGetIsServedFromTheCache() throws Exception {
        // the device's free space, which the cache allocator sizes the cache from
        ShadowStatFs.registerStats("/", 8_000_000, 4_000_000, 4_000_000);
        // the data usage report, the cache's stats report and the cache allocation come round
        // every second instead of every hour (five minutes for the stats report)
        GlobalConfig global = MoboConfigInstance.get().getGlobal();
        global.setDataUsageReportingInterval(1000);
        global.setDynamicCacheAllocationInterval(1000);
        VpnComponentImpl component = (VpnComponentImpl) ((VpnApplication) RuntimeEnvironment.getApplication()).component;
        ((MmcIntervalConfig) component.dnsCacheProvider.get()).statsIntervalMs = 1000;
        AtomicInteger hits = new AtomicInteger();
        try (ServerSocket origin = new ServerSocket(80, 5, InetAddress.getLoopbackAddress());
                Tunnel tunnel = new Tunnel()) {
            Thread server = new Thread(() -> {
                while (true) {
                    try (Socket s = origin.accept()) {
                        InputStream in = s.getInputStream();
                        StringBuilder head = new StringBuilder();
                        for (int c; !head.toString().endsWith("\r\n\r\n") && (c = in.read()) >= 0; ) {
                            head.append((char) c);
                        }
                        hits.incrementAndGet();
                        // /close has no Content-Length: the close ends its body
                        s.getOutputStream().write((head.toString().startsWith("GET /close ") ? CLOSE_ENDED
                                : "HTTP/1.1 200 OK\r\nCache-Control: max-age=600\r\n"
                                + "Content-Length: 5\r\nConnection: close\r\n\r\nhello").getBytes(US_ASCII));
                    } catch (Exception closed) {
                        // Closing origin at the end of the try makes accept() throw, which ends
                        // the thread.
                        return;
                    }
                }
            });
            server.setDaemon(true);
            server.start();
            // The service's descriptor opened as a file; next() re-reads it whole on every poll.
            tun = Paths.get("/proc/self/fd/" + tunnel.service.mInterface.getFd());

            // visits in two report periods make the site a top site, and the allocator's next
            // run gives it an account
            get(tunnel.service, "/fresh", true);
            // Longer than the 1000 ms report interval, so the two visits land in different
            // periods.
            Thread.sleep(1500);
            get(tunnel.service, "/fresh", true);
            Tunnel.waitFor(() -> {
                try {
                    return component.objectStoreManagerProvider.get().getAccountManager()
                            .findAllByUrl("http://127.0.0.1/").length > 0;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });

            int before = hits.get();
            for (int i = 0; i < 2; i++) {
                // the first closes after the app's FIN, as the origin's close ends it
                // this page's cache key holds a '/'
                String reply = get(tunnel.service, "/fresh/a.txt", i == 0);
                assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK") && reply.endsWith("hello"));
            }
            // Only the first of the two reached the origin; the second came from the cache.
            assertEquals(before + 1, hits.get());

            assertEquals(CLOSE_ENDED, get(tunnel.service, "/close", true));
            assertTrue(fin);
        }
    }

    /** Opens a connection from the app (10.8.0.1) to 127.0.0.1:80, sends the GET, acknowledges
     * the answer (up to the body, or with untilFin up to the app's FIN) and closes its side;
     * returns the answer's payload (up to then, or a reset). */
    private String get(VpnCacheService service, String path, boolean untilFin) throws Exception {
        int port = nextPort++;
        // The SYN uses sequence number 1000 itself, so the app's data starts at 1001. Offset 24 is
        // the TCP sequence number behind a 20-byte IPv4 header, read unsigned; ack is that plus 1
        // for the SYN.
        send(service, port, 1000, 0, TcpHeaderParser.SYN, new byte[0]);
        long ack = (ByteBuffer.wrap(next()).getInt(24) & 0xffffffffL) + 1;
        send(service, port, 1001, ack, TcpHeaderParser.ACK, new byte[0]);
        byte[] request = ("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nUser-Agent: cbars/2\r\n\r\n").getBytes(US_ASCII);
        send(service, port, 1001, ack, TcpHeaderParser.ACK | TcpHeaderParser.PSH, request);
        StringBuilder reply = new StringBuilder();
        fin = false;
        for (byte[] p; !(untilFin ? fin : reply.toString().endsWith("hello")) && (p = next()) != null
                && (p[33] & TcpHeaderParser.RST) == 0; ) {
            // Payload start is 20 plus the TCP header length: a data offset byte of 0x50 gives 5 ×
            // 4 = 20, so data at 40.
            int data = 20 + ((p[32] & 0xff) >> 4) * 4;
            reply.append(new String(p, data, p.length - data, US_ASCII));
            fin = (p[33] & TcpHeaderParser.FIN) != 0;
            // Acknowledges this segment: its sequence number plus payload length plus 1 for a FIN,
            // e.g. 5000 + 45 + 1 = 5046.
            ack = (ByteBuffer.wrap(p).getInt(24) & 0xffffffffL) + p.length - data + (fin ? 1 : 0);
            send(service, port, 1001 + request.length, ack, TcpHeaderParser.ACK, new byte[0]);
        }
        // Closes the app's side whether or not the answer was complete.
        send(service, port, 1001 + request.length, ack, TcpHeaderParser.ACK | TcpHeaderParser.FIN, new byte[0]);
        return reply.toString();
    }

    private static void send(VpnCacheService service, int port, long seq, long ack, int flags, byte[] data)
            throws Exception {
        TcpPacketBuilder segment = new TcpPacketBuilder(InetAddress.getByName("10.8.0.1"), port,
                InetAddress.getLoopbackAddress(), 80, 20);
        segment.setWindow(65535);
        segment.writeHeaderAndChecksum(1, seq, ack, flags, data.length);
        ChunkBuffer packet = BufferPool.INSTANCE.acquire();
        packet.buffer.put(segment.buffer.array()).put(data).flip();
        service.pManager.onPacketReceived(packet);
        // A packet the service flushed is no longer the test's to return; only an unflushed one
        // goes back to the pool.
        if (!packet.flushed) {
            BufferPool.INSTANCE.returnBuffer(packet);
        }
    }

    /** The next IPv4 packet the service wrote into the tunnel, waiting up to 5 s; null if none. */
    private byte[] next() throws Exception {
        for (int i = 0; i < 100; i++, Thread.sleep(50)) {
            byte[] all = Files.readAllBytes(tun);
            // The IPv4 total length is header bytes 2–3, big-endian; a packet is taken only once
            // it is wholly in the file. 100 polls 50 ms apart make the 5 s.
            int length = all.length >= read + 4 ? ((all[read + 2] & 0xff) << 8) | (all[read + 3] & 0xff) : 0;
            if (length > 0 && all.length >= read + length) {
                read += length;
                return Arrays.copyOfRange(all, read - length, read);
            }
        }
        return null;
    }
}

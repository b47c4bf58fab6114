package app.blacklist;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.velledex.cacheengine.vpn.FreshStart;

import app.core.engine.component.VpnComponentImpl;
import app.device.identity.BlacklistStore;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The component's blacklist updater downloads the found list files (from a loopback server here),
 * processes them when the scan ends, and the component's blacklist store then matches them.
 */
@RunWith(RobolectricTestRunner.class)
public class BlacklistUpdateStartTest {

    @Test
    public void downloadedListIsProcessedIntoTheComponentsBlacklist() throws Exception {
        VpnComponentImpl component = (VpnComponentImpl) FreshStart.run().component;
        BlacklistUpdater updater = (BlacklistUpdater) component.domainBlacklistUpdaterProvider.get();
        BlacklistStore store = component.domainBlacklistProvider.get();
        assertFalse(store.matchesAny("casino.example", Collections.singleton("gambling")));

        byte[] list = "+ gambling,casino.example\n+ malware,bad.example\n".getBytes(StandardCharsets.UTF_8);
        serveAndUpdate(updater, "/list.txt", list);
        assertTrue(store.matchesAny("casino.example", Collections.singleton("gambling")));
        assertTrue(store.matchesAny("bad.example", Collections.singleton("malware")));
        assertFalse(store.matchesAny("casino.example", Collections.singleton("malware")));
    }

    @Test
    public void gzipListIsUnpackedBeforeProcessing() throws Exception {
        VpnComponentImpl component = (VpnComponentImpl) FreshStart.run().component;
        BlacklistUpdater updater = (BlacklistUpdater) component.domainBlacklistUpdaterProvider.get();
        BlacklistStore store = component.domainBlacklistProvider.get();

        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(packed)) {
            gzip.write("+ gambling,casino.example\n".getBytes(StandardCharsets.UTF_8));
        }
        serveAndUpdate(updater, "/list.txt.gz", packed.toByteArray());
        assertTrue(store.matchesAny("casino.example", Collections.singleton("gambling")));
    }

    /** Serves the list on a loopback server while the updater downloads and processes it. */
    private static void serveAndUpdate(BlacklistUpdater updater, String path, byte[] list) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, list.length);
            exchange.getResponseBody().write(list);
            exchange.close();
        });
        server.start();
        try {
            updater.onFilesFound(Collections.singletonList(
                    "http://127.0.0.1:" + server.getAddress().getPort() + path));
            updater.stop();
            // one worker thread: this runs after the download and the processing
            updater.executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
        } finally {
            server.stop(0);
        }
    }
}

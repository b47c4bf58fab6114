package f.g.m.v4.blocked;

import com.velledex.common.config.BundledConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.velledex.common.config.BlockedTrafficDetectionConfig;
import com.velledex.common.config.BlockedTrafficResponseConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import server.standin.LoopbackServer;

/** The blocked-traffic probe: a probe answer that matches a blocking rule notifies, another does not. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ThreadedBlockedTrafficTesterTest {
    private LoopbackServer server;
    private final BlockingQueue<String> notified = new ArrayBlockingQueue<String>(2);

    @Before
    public void setUp() throws Exception {
        MoboConfig config = BundledConfig.load();
        // the config's userAgent is a whole header line with its CRLF (NetworkUtil parses it as one)
        if (!config.getGlobal().getUserAgent().startsWith("User-Agent:")) {
            config.getGlobal().setUserAgent("User-Agent: " + config.getGlobal().getUserAgent() + "\r\n");
        }
        MoboConfigInstance.config = config;
        // the network under test: /blocked answers as a blocking filter does, /open normally
        server = new LoopbackServer(30_000);
        server.handle("/blocked", exchange -> LoopbackServer.respond(exchange, 451, "text/plain",
                "blocked by network policy".getBytes(StandardCharsets.UTF_8)));
        server.handle("/open", exchange -> LoopbackServer.respond(exchange, 200, "text/plain",
                "ok".getBytes(StandardCharsets.UTF_8)));
    }

    @After
    public void tearDown() {
        server.close();
    }

    private BlockedTrafficDetectionConfig detection(String path) {
        BlockedTrafficResponseConfig rule = new BlockedTrafficResponseConfig();
        rule.setStatusCode(451);
        BlockedTrafficDetectionConfig config = new BlockedTrafficDetectionConfig();
        config.setEnabled(true);
        config.setTestUrl(server.baseUrl() + path);
        config.setBlockedTrafficResponseConfigs(new BlockedTrafficResponseConfig[] {rule});
        return config;
    }

    @Test
    public void blockedProbeNotifies() throws Exception {
        new ThreadedBlockedTrafficTester().startTest("com.example.app", "Example", "example.test",
                detection("/blocked"), result -> notified.add("notified"));
        assertEquals("notified", notified.poll(10, TimeUnit.SECONDS));

        new ThreadedBlockedTrafficTester().startTest("com.example.app", "Example", "example.test",
                detection("/open"), result -> notified.add("notified"));
        assertNull(notified.poll(2, TimeUnit.SECONDS));
    }

    @Test
    public void inspectionResumesWhenACandidateAppLogsAfterAnIgnoredOne() {
        UidFilter uids = new UidFilter();
        uids.updateUids(new HashSet<Integer>(), 10000, false);
        BlockedTrafficHandler handler = new BlockedTrafficHandler(null, null, null, null, uids);
        handler.onConfigChanged(detection("/blocked"));

        handler.onLog(10000, "com.velledex.cacheengine", "Self", "api.test");
        assertFalse(handler.isInspecting());
        handler.onLog(10123, "com.example.app", "Example", "example.test");
        assertTrue(handler.isInspecting());
    }
}

package app.security.lookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.velledex.common.config.BundledConfig;

import app.json.JsonParser;
import app.json.JsonParserImpl;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.standin.LoopbackServer;
import server.standin.SafeWebLookupStandIn;
import server.standin.StandIns;

/** The safe-web lookup tasks, on the bundled config's lookup API, against the lookup stand-in on its port. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BlockedContentServiceTest {
    private LoopbackServer server;
    private SafeWebLookupStandIn lookup;
    private BlockedContentService service;
    private final JsonParser parser = new JsonParserImpl();
    /**
     * Each test polls every result before the next task runs, so four slots are enough. add()
     * throws once the queue is full.
     */
    private final BlockingQueue<Object> results = new ArrayBlockingQueue<Object>(4);

    @Before
    public void startLookupServer() throws Exception {
        // A fixed port, since the service takes its lookup URLs from the bundled config.
        server = new LoopbackServer(StandIns.LOOKUP_PORT, 60_000);
        lookup = new SafeWebLookupStandIn(server);
        lookup.categoryNames.put("7", "Gambling");
        lookup.categoryNames.put("9", "Malware");
        lookup.domainCategories.put("casino.test", Arrays.asList("7"));
        lookup.domainCategories.put("bad.test", Arrays.asList("9"));
        // Both categories are blocked. Category 9 alone is also a threat.
        lookup.blockedCategories.add("7");
        lookup.blockedCategories.add("9");
        lookup.threatCategories.add("9");

        service = new BlockedContentService(BundledConfig.load().getGlobal().getAkamaiWebApi());
    }

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void lookupsGiveCategoryNamesCountsAndSummary() throws Exception {
        // Results arrive through the queue. poll waits up to ten seconds in case the callback
        // comes on another thread.
        new BlockedCategoriesTask(service, "casino.test", parser, results::add).run();
        assertEquals(Arrays.asList("Gambling"), results.poll(10, TimeUnit.SECONDS));
        new BlockedCategoriesTask(service, "bad.test", parser, results::add).run();
        assertEquals(Arrays.asList("Malware"), results.poll(10, TimeUnit.SECONDS));

        new ContentBlockedCountTask(service, parser, results::add).run();
        assertEquals(2, results.poll(10, TimeUnit.SECONDS));

        new ProtectionLevelTask(service, parser, results::add).run();
        LicenseSummary summary = (LicenseSummary) results.poll(10, TimeUnit.SECONDS);
        assertEquals("subscriber.invalid", summary.domain);
        assertTrue(summary.isBlocked);
        List<String> categories = summary.categories;
        assertTrue(categories.containsAll(Arrays.asList("Gambling", "Malware")));
    }

    @Test
    public void failedLookupCallsNothingBack() throws Exception {
        // Closing the server first makes the lookup fail. No callback may follow, so the poll
        // times out after 200 ms and gives null.
        server.close();
        new ContentBlockedCountTask(service, parser, results::add).run();
        assertEquals(null, results.poll(200, TimeUnit.MILLISECONDS));
    }
}

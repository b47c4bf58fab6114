package app.security.lookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velledex.common.config.AkamaiWebApiConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.di.PrefStoreFactory;
import app.prefs.OptimizationLevelValidator;
import app.prefs.PrefDefaults;
import app.prefs.PrefKey;
import app.prefs.SharedPreferencesStore;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import server.standin.LoopbackServer;

/**
 * Safe DNS readiness as BaseVpnCacheService asks for it: the public address found by the probes
 * is registered with the IP tracker for the chosen safe-DNS level (probes and tracker on loopback).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SafeDnsIpTrackerTest {
    private LoopbackServer server;
    private final List<String> registered = new ArrayList<String>();
    private AkamaiWebApiConfig config;
    private SharedPreferencesStore prefs;

    @Before
    public void start() throws Exception {
        MoboConfig mobo = new MoboConfig();
        mobo.setGlobal(new GlobalConfig());
        // An empty global config for code that reads MoboConfigInstance. stop() resets it.
        MoboConfigInstance.setMoboConfig(mobo);
        PrefDefaults defaults = new PrefDefaults();
        prefs = new SharedPreferencesStore(
                new PrefStoreFactory(RuntimeEnvironment.getApplication()).getPrefStore("safe_dns_test"),
                defaults, new OptimizationLevelValidator(defaults));
        // The stored level is what the tracker registration must carry as its view.
        prefs.setString(PrefKey.DNS_SAFE_DNS_LEVEL, "family");

        // No fixed port is needed, because every probe and tracker URL is built from baseUrl().
        server = new LoopbackServer(60_000);
        // The trailing newline means the address has to be trimmed before the service checks it
        // and sends it on.
        answer("/ip4", 200, "203.0.113.7\n");
        // A 200 answer that is no address must be skipped and must not be registered.
        answer("/garbage", 200, "<html>portal</html>");
        server.handle("/view-selector", exchange -> {
            registered.add(new String(LoopbackServer.readBody(exchange), StandardCharsets.UTF_8));
            // A length of -1 sends headers with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        config = new AkamaiWebApiConfig();
        config.getIpTracker().setUrl(server.baseUrl() + "/view-selector");
    }

    private void answer(String path, int status, String body) {
        server.handle(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The exact byte length is sent so the client reads the whole body.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    @After
    public void stop() {
        server.close();
        MoboConfigInstance.reset();
    }

    @Test
    public void registersFirstValidProbeAddressWithLevel() throws Exception {
        // a missing probe and an answer that is no address are skipped
        config.getExternalIpAddress().setUrls(new String[] {
                server.baseUrl() + "/missing", server.baseUrl() + "/garbage", server.baseUrl() + "/ip4"});

        // With false as the second argument no IPv6 address is required, and no IPv6 probe is set.
        new BlockedContentService(config).initialize(true, false, prefs, null);

        // Exactly one registration: the first valid answer is used and nothing after it is.
        assertEquals(1, registered.size());
        JSONObject body = new JSONObject(registered.get(0));
        assertEquals("203.0.113.7", body.getString("ipv4"));
        assertEquals("family", body.getString("view"));
        assertTrue(!body.has("ipv6"));
    }

    @Test
    public void noAddressMeansNotReadyAndNothingRegistered() {
        // an IPv4 literal does not answer the IPv6 probe
        config.getExternalIpv6Address().setUrls(new String[] {server.baseUrl() + "/ip4"});
        config.getExternalIpAddress().setUrls(new String[] {server.baseUrl() + "/ip4"});
        try {
            // IPv6 is required here and no probe yields one, so initialize must throw before it
            // calls the tracker.
            new BlockedContentService(config).initialize(true, true, prefs, null);
            fail("registered without an IPv6 address");
        } catch (IOException expected) {
            assertTrue(registered.isEmpty());
        }
    }
}

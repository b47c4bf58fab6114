package app.auth.cas;

import com.velledex.common.config.BundledConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.melvinor.akamai.protocol.wirerepresentation.CasResponseParser;
import com.melvinor.akamai.protocol.wirerepresentation.RequestBuilder;
import com.melvinor.akamai.protocol.wirerepresentation.Validator;
import com.melvinor.akamai.protocol.wirerepresentation.json.response.ErrorResponseJsonParser;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.cache.usage.PreferenceReader;
import app.cas.config.CasEndpoints;
import app.cas.protocol.CasClient;
import app.cas.protocol.CasSupportChecker;
import app.console.DnsStatsTracker;
import app.deeplink.DeeplinkHandler;
import app.json.JsonParserImpl;
import app.net.callbacks.DefaultHttpConnection;
import app.prefs.HmacSigner;
import app.prefs.PrefDefaults;
import app.prefs.PrefKey;
import app.prefs.PrefValue;
import app.prefs.PreferencesApi;
import app.report.events.ReportEventListener;
import app.sps.auth.SpsAuthManager;
import f.g.q.client.ClientInfo;
import f.g.setup.InputField;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import server.standin.CasStandIn;
import server.standin.LoopbackServer;
import server.standin.StandIns;

/**
 * Activation and sign-in: the activation link entered in the wizard is stored, the device
 * registers with the activation server, takes its configuration and signs in; the credentials and
 * token end up in the auth session. Against the activation stand-in on the config's loopback port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CasAuthenticatorTest {
    /**
     * Backing store shared by every PreferencesApi stub; keys are whatever the setters and putAll
     * pass.
     */
    private final Map<Object, Object> stored = new HashMap<Object, Object>();
    private LoopbackServer server;

    @After
    public void tearDown() {
        // The loopback server is closed so its port is free for the next test.
        server.close();
    }

    @Test
    public void activationLinkRegistersAndSignsIn() throws Exception {
        MoboConfig config = BundledConfig.load();
        // Installed directly so code reading MoboConfigInstance gets the bundled config and its
        // auth provider API.
        MoboConfigInstance.config = config;
        server = new LoopbackServer(StandIns.CAS_PORT, 60_000);
        CasStandIn cas = new CasStandIn(server);
        // This entitlement matches the entcode in the activation link below.
        cas.entitlements.add("ENT-1");

        PreferencesApi prefs = stub(PreferencesApi.class);
        JsonParserImpl json = new JsonParserImpl();
        CasResponseParser parser = new CasResponseParser(json);
        Validator validator = new Validator(new ErrorResponseJsonParser(json), prefs);
        // Each client gets its own RequestBuilder, each signing through HmacSigner.
        CasClient casClient = new CasClient(new RequestBuilder(HmacSigner::new), parser, validator, null, new DefaultHttpConnection());
        CasSupportChecker support = new CasSupportChecker(new RequestBuilder(HmacSigner::new), parser, validator, null, new DefaultHttpConnection());
        SpsAuthManager session = new SpsAuthManager(prefs, stub(ClientInfo.class), parser, stub(DnsStatsTracker.class),
                stub(PreferenceReader.class), null);

        DeeplinkHandler links = new DeeplinkHandler(session);
        Map<String, InputField> fields = new HashMap<String, InputField>();
        fields.put("activationLink", links.new ValueField(
                "https://activate.test/go?apidomain=127.0.0.1&regid=R1&entcode=ENT-1&devid=D9"));
        // This runs before registration so the link's values are in place when it starts.
        links.putEntries(fields);

        CasAuthenticator auth = new CasAuthenticator("akamai", prefs, casClient, support, session, null, validator,
                stub(ClientInfo.class), stub(ReportEventListener.class), null, null, new DefaultHttpConnection(), null, null);
        // A single endpoints object is built from the session and the bundled provider API, then
        // shared by both clients and the authenticator so all reach the same server.
        CasEndpoints endpoints = new CasEndpoints(session, config.getGlobal().getAuthProvider("akamai").getApi());
        casClient.setConfig(endpoints);
        support.setConfig(endpoints);
        auth.apiClient = endpoints;

        // Capacity 4 leaves room for the three results; each is polled before the next step
        // starts.
        BlockingQueue<Boolean> results = new ArrayBlockingQueue<Boolean>(4);
        auth.registerDevice(true, 3, null, results::add);
        // poll returns null after 10 seconds, so a stalled step fails this assertion instead of
        // hanging.
        assertEquals(Boolean.TRUE, results.poll(10, TimeUnit.SECONDS));
        assertTrue(session.isRegistered());
        // The key id the session holds must be one the server has received.
        assertTrue(cas.keys.containsKey(session.getAuthNKeyId()));

        // Configuration is fetched only after registration succeeded, and authorization only after
        // that.
        auth.fetchConfiguration(3, null, results::add);
        assertEquals(Boolean.TRUE, results.poll(10, TimeUnit.SECONDS));
        assertTrue(session.hasConfiguration());

        auth.authorize(auth.createAuthorizeCallback(), 3, null, results::add);
        assertEquals(Boolean.TRUE, results.poll(10, TimeUnit.SECONDS));
        // The token in the session must be one the server issued.
        assertTrue(cas.tokens.contains(session.getAuthZToken()));
    }

    /** The app's own interfaces: preferences store what is set, everything else answers defaults. */
    @SuppressWarnings("unchecked")
    private <T> T stub(Class<T> type) {
        // The proxy implements only the single interface requested.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            String name = method.getName();
            // Only PreferencesApi keeps state; every other stubbed type falls through to the zero
            // answers below.
            if (type == PreferencesApi.class) {
                if (name.equals("putAll")) {
                    for (Map.Entry<PrefKey, PrefValue> e : ((Map<PrefKey, PrefValue>) args[0]).entrySet()) {
                        // putAll stores each value's string form, so later reads of those keys
                        // return a String.
                        stored.put(e.getKey(), e.getValue().getString());
                    }
                    return true;
                }
                if (name.equals("removeKey")) {
                    stored.remove(args[0]);
                    return null;
                }
                // Any two-argument set method stores key to value and reports success.
                if (args != null && args.length == 2 && name.startsWith("set")) {
                    stored.put(args[0], args[1]);
                    return true;
                }
                // Any one-argument call on a stored key returns the stored value, whatever the
                // method's name.
                if (args != null && args.length == 1 && stored.containsKey(args[0])) {
                    return stored.get(args[0]);
                }
                // Unset PrefKey getters fall back to PrefDefaults, for String, boolean, long and
                // int returns only.
                if (args != null && args.length == 1 && args[0] instanceof PrefKey && name.startsWith("get")) {
                    // unset keys read the app's own defaults
                    PrefValue value = new PrefDefaults().getDefault((PrefKey) args[0]);
                    if (value != null) {
                        Class<?> r = method.getReturnType();
                        if (r == String.class) return value.getString();
                        if (r == boolean.class) return value.getBoolean();
                        if (r == long.class) return value.getLong();
                        if (r == int.class) return value.getInt();
                    }
                }
            }
            // Fallback for everything else: false, 0, 0L or "", and null for any other return
            // type.
            Class<?> r = method.getReturnType();
            if (r == boolean.class) return false;
            if (r == int.class) return 0;
            if (r == long.class) return 0L;
            if (r == String.class) return "";
            return null;
        });
    }
}

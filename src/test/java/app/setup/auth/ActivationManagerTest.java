package app.setup.auth;

import com.velledex.common.config.BundledConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.melvinor.akamai.protocol.wirerepresentation.CasResponseParser;
import com.melvinor.akamai.protocol.wirerepresentation.RequestBuilder;
import com.melvinor.akamai.protocol.wirerepresentation.Validator;
import com.melvinor.akamai.protocol.wirerepresentation.json.response.ErrorResponseJsonParser;
import com.velledex.common.config.DnsProtocolConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.cache.usage.AgentSettingsListener;
import app.cache.usage.PreferenceReader;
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
import f.g.m.v4.auth.CompositeAuthenticator;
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
 * The setup wizard's activation: the activation link goes through the activation manager and the
 * authenticator facade, the device registers with the activation server (stand-in on the config's
 * loopback port), takes its configuration and signs in, and the wizard hears of the success.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ActivationManagerTest {
    /**
     * Backs the preferences stub. Keys are usually PrefKey values, and entries stored by putAll
     * hold the value's string form.
     */
    private final Map<Object, Object> stored = new HashMap<Object, Object>();
    private LoopbackServer server;

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void activationLinkActivatesTheDevice() throws Exception {
        MoboConfig config = BundledConfig.load();
        // safe DNS through the activation server's provider (the authenticator runs for the custom method)
        DnsProtocolConfig safeDns = new DnsProtocolConfig();
        safeDns.setProvider("akamai");
        // Stored under "1" to match DNS_CUSTOM_TYPE below, so the custom method picks this entry.
        config.getGlobal().getDns().getCustom().put("1", safeDns);
        // Published before any client is built, so the code under test sees the added entry.
        MoboConfigInstance.config = config;
        // Stored before the stub exists. Any one-argument call on the stub with one of these keys
        // returns the stored value.
        stored.put(PrefKey.DNS_USE_SAFE_DNS, true);
        stored.put(PrefKey.DNS_METHOD, "custom");
        stored.put(PrefKey.DNS_CUSTOM_TYPE, "1");

        // A fixed port: the activation link points the API at loopback, and the port comes from
        // the config.
        server = new LoopbackServer(StandIns.CAS_PORT, 60_000);
        CasStandIn cas = new CasStandIn(server);
        // The link's entitlement code is ENT-1, so the server must know it.
        cas.entitlements.add("ENT-1");

        PreferencesApi prefs = stub(PreferencesApi.class);
        JsonParserImpl json = new JsonParserImpl();
        CasResponseParser parser = new CasResponseParser(json);
        Validator validator = new Validator(new ErrorResponseJsonParser(json), prefs);
        SpsAuthManager session = new SpsAuthManager(prefs, stub(ClientInfo.class), parser, stub(DnsStatsTracker.class),
                stub(PreferenceReader.class), null);
        CompositeAuthenticator authenticators = new CompositeAuthenticator(prefs,
                new CasClient(new RequestBuilder(HmacSigner::new), parser, validator, null, new DefaultHttpConnection()),
                new CasSupportChecker(new RequestBuilder(HmacSigner::new), parser, validator, null, new DefaultHttpConnection()),
                session, null, validator, stub(ClientInfo.class), stub(ReportEventListener.class), null, null,
                new DefaultHttpConnection(), null, null);
        // The link field and the session are shared, so what the activation link sets up is
        // visible on the same session asserted below.
        DeeplinkHandler links = new DeeplinkHandler(session);
        ActivationManager activation = new ActivationManager(prefs, authenticators, links, null,
                stub(AgentSettingsListener.class));

        Map<String, InputField> fields = new HashMap<String, InputField>();
        // The link's query holds the API domain, registration ID, entitlement code and device ID.
        fields.put("activationLink", links.new ValueField(
                "https://activate.test/go?apidomain=127.0.0.1&regid=R1&entcode=ENT-1&devid=D9"));
        // The wizard's callback lands here. poll allows 30 seconds because activation makes
        // several server calls in turn.
        BlockingQueue<Boolean> result = new ArrayBlockingQueue<Boolean>(2);
        activation.doAuthActivation(fields, true, result::add);

        assertEquals(Boolean.TRUE, result.poll(30, TimeUnit.SECONDS));
        assertTrue(session.isRegistered());
        // The key ID and the token held by the session must be ones the server issued.
        assertTrue(cas.keys.containsKey(session.getAuthNKeyId()));
        assertTrue(cas.tokens.contains(session.getAuthZToken()));
    }

    /** The app's own interfaces: preferences store what is set and read unset keys from PrefDefaults. */
    @SuppressWarnings("unchecked")
    private <T> T stub(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            String name = method.getName();
            Class<?> r = method.getReturnType();
            if (type == PreferencesApi.class) {
                // Values from putAll are kept as strings whatever their type, so a later read
                // returns a String.
                if (name.equals("putAll")) {
                    for (Map.Entry<PrefKey, PrefValue> e : ((Map<PrefKey, PrefValue>) args[0]).entrySet()) {
                        stored.put(e.getKey(), e.getValue().getString());
                    }
                    return true;
                }
                if (name.equals("removeKey")) {
                    stored.remove(args[0]);
                    return null;
                }
                // Any two-argument set call is taken as a key and a value.
                if (args != null && args.length == 2 && name.startsWith("set")) {
                    stored.put(args[0], args[1]);
                    return true;
                }
                // A stored value answers any one-argument call with that key, whichever method it
                // is.
                if (args != null && args.length == 1 && stored.containsKey(args[0])) {
                    return stored.get(args[0]);
                }
                // Unset get calls fall back to PrefDefaults, converted by return type. A missing
                // default or another return type drops to the values below.
                if (args != null && args.length == 1 && args[0] instanceof PrefKey && name.startsWith("get")) {
                    PrefValue value = new PrefDefaults().getDefault((PrefKey) args[0]);
                    if (value != null) {
                        if (r == String.class) return value.getString();
                        if (r == boolean.class) return value.getBoolean();
                        if (r == long.class) return value.getLong();
                        if (r == int.class) return value.getInt();
                    }
                }
            }
            // Other interfaces and unmatched calls return zero, false, an empty string or null.
            if (r == boolean.class) return false;
            if (r == int.class) return 0;
            if (r == long.class) return 0L;
            if (r == String.class) return "";
            return null;
        });
    }
}

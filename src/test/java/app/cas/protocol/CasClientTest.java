package app.cas.protocol;

import com.velledex.common.config.BundledConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.melvinor.akamai.protocol.CasAuthorizeRequest;
import com.melvinor.akamai.protocol.CasAuthorizeResponse;
import com.melvinor.akamai.protocol.CasConfigurationRequest;
import com.melvinor.akamai.protocol.CasConfigurationResponse;
import com.melvinor.akamai.protocol.CasRegisterRequest;
import com.melvinor.akamai.protocol.CasRegisterResponse;
import com.melvinor.akamai.protocol.CasRotateKeyRequest;
import com.melvinor.akamai.protocol.CasRotateKeyResponse;
import com.melvinor.akamai.protocol.impl.AuthenticationCredential;
import com.melvinor.akamai.protocol.wirerepresentation.CasResponseParser;
import com.melvinor.akamai.protocol.wirerepresentation.RequestBuilder;
import com.melvinor.akamai.protocol.wirerepresentation.Validator;
import com.melvinor.akamai.protocol.wirerepresentation.json.response.ErrorResponseJsonParser;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.cache.error.WrappedException;
import app.cas.config.CasEndpoints;
import app.json.JsonParserImpl;
import app.net.callbacks.DefaultHttpConnection;
import app.prefs.HmacSigner;
import app.prefs.PreferencesApi;
import app.sps.auth.SpsAuthApi;
import auth.exception.CasRequestException;
import auth.exception.ServerErrorException;

import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import server.standin.CasStandIn;
import server.standin.LoopbackServer;
import server.standin.StandIns;

/**
 * Activation and sign-in over the protocol client, wired as the app wires it, against the
 * activation/authorization stand-in on the loopback address the app's config names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CasClientTest {
    private LoopbackServer server;
    private CasStandIn cas;
    private CasClient client;

    @Before
    public void setUp() throws Exception {
        MoboConfig config = BundledConfig.load();
        // The bundled config is set directly, so the endpoints below come from it.
        MoboConfigInstance.config = config;

        // StandIns.CAS_PORT has to be the port the bundled config names, or the client reaches
        // nothing.
        server = new LoopbackServer(StandIns.CAS_PORT, 60_000);
        cas = new CasStandIn(server);
        // ENT-1 is the only entitlement the server accepts, so any other one, such as "NOT-SOLD",
        // is refused.
        cas.entitlements.add("ENT-1");

        PreferencesApi prefs = defaults(PreferencesApi.class);
        JsonParserImpl json = new JsonParserImpl();
        client = new CasClient(new RequestBuilder(HmacSigner::new), new CasResponseParser(json),
                new Validator(new ErrorResponseJsonParser(json), prefs), null, new DefaultHttpConnection());
        // The endpoints come from the config's auth provider named here, combined with a
        // defaults-only SpsAuthApi.
        client.setConfig(new CasEndpoints(defaults(SpsAuthApi.class),
                config.getGlobal().getAuthProvider("akamai").getApi()));
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void registersThenSignsInAndRollsTheKeyOver() throws Exception {
        CasRegisterResponse registration = client.register(new CasRegisterRequest(null, "customer-7", "1.0",
                "ENT-1", "phone", "agent-guid", "Ann", "Lee", "model", "15", "akamai"));
        assertEquals("customer-7", registration.customer_id);
        // The returned key id must be one the server now holds.
        assertTrue(cas.keys.containsKey(registration.key_id));

        AuthenticationCredential key = new AuthenticationCredential(registration.key_id, registration.key_type, registration.key);
        CasAuthorizeResponse authorization = client.authorize(new CasAuthorizeRequest(null, key,
                registration.customer_id, registration.device_id, "1.0", "0"));
        assertTrue(cas.tokens.contains(authorization.auth_token));
        assertEquals(3600, authorization.expires_in);

        CasConfigurationResponse configuration = client.getConfiguration(new CasConfigurationRequest(null, key,
                registration.customer_id, registration.device_id, "1.0", "0"));
        assertEquals("1", configuration.version);

        // After rotation the server drops the old key and issues a new one with a different id.
        CasRotateKeyResponse rotated = client.rotateKey(new CasRotateKeyRequest(null, key,
                registration.customer_id, registration.device_id, "1.0", "1"));
        assertNotEquals(registration.key_id, rotated.key_id);
        try {
            client.authorize(new CasAuthorizeRequest(null, key, registration.customer_id, registration.device_id, "1.0", "1"));
            fail("the rolled-over key still signs in");
        } catch (ServerErrorException expected) {
            // 401 from the server: the old key is gone
        }
        AuthenticationCredential newKey = new AuthenticationCredential(rotated.key_id, rotated.key_type, rotated.key);
        // The new key signs in and gets a non-empty token.
        assertFalse(client.authorize(new CasAuthorizeRequest(null, newKey, registration.customer_id,
                registration.device_id, "1.0", "1")).auth_token.isEmpty());
    }

    @Test
    public void unknownEntitlementIsRefused() throws Exception {
        try {
            client.register(new CasRegisterRequest(null, "customer-7", "1.0", "NOT-SOLD", "phone", "agent-guid",
                    "Ann", "Lee", "model", "15", "akamai"));
            fail("registered with an unknown entitlement");
        } catch (CasRequestException expected) {
            // 403 from the server
        }
    }

    /** The app's own interfaces with every value at its default (false, 0, "", no registration). */
    @SuppressWarnings("unchecked")
    static <T> T defaults(Class<T> type) {
        // The proxy keeps no state, so a setter changes nothing that a later getter would read.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            Class<?> r = method.getReturnType();
            // This check comes before any return-type default, so callers always see "not
            // registered" as an exception.
            if (method.getName().equals("loadRegistrationInfo")) {
                throw new WrappedException("not registered");
            }
            if (r == boolean.class) return false;
            if (r == int.class) return 0;
            if (r == long.class) return 0L;
            if (r == String.class) return "";
            // null covers objects and void. A method returning another primitive type, such as
            // double or char, would throw NullPointerException on unboxing.
            return null;
        });
    }
}

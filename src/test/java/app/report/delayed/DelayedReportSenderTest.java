package app.report.delayed;

import com.velledex.common.config.BundledConfig;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.melvinor.akamai.protocol.CasRegisterRequest;
import com.melvinor.akamai.protocol.CasRegisterResponse;
import com.melvinor.akamai.protocol.wirerepresentation.CasResponseParser;
import com.melvinor.akamai.protocol.wirerepresentation.RequestBuilder;
import com.melvinor.akamai.protocol.wirerepresentation.Validator;
import com.melvinor.akamai.protocol.wirerepresentation.json.response.ErrorResponseJsonParser;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.ReportConfig;

import app.cas.config.CasEndpoints;
import app.cas.protocol.CasClient;
import app.deeplink.EntitlementParams;
import app.json.JsonParserImpl;
import app.net.callbacks.DefaultHttpConnection;
import app.prefs.HmacSigner;
import app.prefs.PreferencesApi;
import app.report.events.ReportEventListener;
import app.sps.auth.SpsAuthApi;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import server.standin.CasStandIn;
import server.standin.LoopbackServer;
import server.standin.StandIns;

/** A crash and a state change reach the activation server as one signed report. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DelayedReportSenderTest {
    private LoopbackServer server;

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void crashAndStateChangeAreReported() throws Exception {
        MoboConfig config = BundledConfig.load();
        // Installed globally because the client and the endpoints read the config through
        // MoboConfigInstance.
        MoboConfigInstance.config = config;
        // A fixed port, so the endpoints from the bundled config reach this server.
        server = new LoopbackServer(StandIns.CAS_PORT, 60_000);
        CasStandIn cas = new CasStandIn(server);
        // Registration below asks for ENT-1, so the server must know that entitlement.
        cas.entitlements.add("ENT-1");

        // One map backs both proxies, so values put in after registration are seen by the
        // preferences and the session alike.
        Map<String, Object> state = new HashMap<String, Object>();
        PreferencesApi prefs = answering(PreferencesApi.class, state);
        JsonParserImpl json = new JsonParserImpl();
        CasClient client = new CasClient(new RequestBuilder(HmacSigner::new), new CasResponseParser(json),
                new Validator(new ErrorResponseJsonParser(json), prefs), null, new DefaultHttpConnection());
        SpsAuthApi session = answering(SpsAuthApi.class, state);
        client.setConfig(new CasEndpoints(session, config.getGlobal().getAuthProvider("akamai").getApi()));

        // Registration runs while the map is still empty, so the session proxy answers with
        // defaults at this point.
        CasRegisterResponse registration = client.register(new CasRegisterRequest(null, "customer-7", "1.0",
                "ENT-1", "phone", "agent-guid", "Ann", "Lee", "model", "15", "akamai"));
        // what the auth session holds after registration and configuration
        state.put("isRegistered", true);
        state.put("hasConfiguration", true);
        state.put("isEventReportDue", true);
        state.put("getConfigVersion", "1");
        state.put("getSoftwareVersion", "1.0");
        // Key and IDs are taken from the registration answer, so the report is signed with a key
        // this server issued.
        state.put("getAuthNKeyId", registration.key_id);
        state.put("getAuthNKeyType", registration.key_type);
        state.put("getAuthNKey", registration.key);
        state.put("getCustomerId", registration.customer_id);
        state.put("getDeviceId", registration.device_id);
        state.put("loadRegistrationInfo", new EntitlementParams("ENT-1"));

        ReportConfig reportConfig = new ReportConfig();
        // Sends reports to the activation server.
        reportConfig.setReportReceiver("cas");
        DelayedReportSender sender = new DelayedReportSender(reportConfig, session, client, prefs, null, null);
        long now = System.currentTimeMillis();
        // Both events go in one call, and the test expects both of them in a single report.
        sender.report(new ReportEventListener.Crash(now, "boom"), null, new ReportEventListener.StateChange(now, 1003), null);

        String report = null;
        // The last /report call is kept. It must hold the crash message and both sections.
        for (String call : cas.calls) {
            if (call.startsWith("/report ")) {
                report = call;
            }
        }
        assertTrue(String.valueOf(cas.calls), report != null && report.contains("boom") && report.contains("crashes")
                && report.contains("states"));
    }

    /** The app's own interfaces answering from a map by method name, defaults otherwise. */
    @SuppressWarnings("unchecked")
    static <T> T answering(Class<T> type, Map<String, Object> values) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            // A name in the map wins even when its value is null. The rules below apply only to
            // absent names.
            if (values.containsKey(method.getName())) {
                return values.get(method.getName());
            }
            // Without a value, loadRegistrationInfo throws the way it would for an unregistered
            // device.
            if (method.getName().equals("loadRegistrationInfo")) {
                throw new app.cache.error.WrappedException("not registered");
            }
            // Other unset methods return zero, false, an empty string or null, according to their
            // return type.
            Class<?> r = method.getReturnType();
            if (r == boolean.class) return false;
            if (r == int.class) return 0;
            if (r == long.class) return 0L;
            if (r == String.class) return "";
            return null;
        });
    }
}

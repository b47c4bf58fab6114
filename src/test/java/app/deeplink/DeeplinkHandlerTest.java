package app.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import app.cache.error.WrappedException;
import app.sps.auth.SpsAuthApi;
import f.g.setup.InputField;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The activation link entered in the setup wizard becomes the stored registration. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeeplinkHandlerTest {
    private final List<EntitlementParams> saved = new ArrayList<EntitlementParams>();

    private final SpsAuthApi session = (SpsAuthApi) Proxy.newProxyInstance(SpsAuthApi.class.getClassLoader(),
            new Class<?>[] {SpsAuthApi.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getRegistrationInfo":
                        return new EntitlementParams();
                    case "loadRegistrationInfo":
                        throw new WrappedException("not registered");
                    case "saveRegistrationInfo":
                        saved.add((EntitlementParams) args[0]);
                        return null;
                    default:
                        // A proxy handler must not return null where the return type is boolean,
                        // or the call throws NullPointerException. Such methods therefore get
                        // false.
                        return method.getReturnType() == boolean.class ? false : null;
                }
            });

    @Test
    public void activationLinkIsParsedAndSaved() throws Exception {
        DeeplinkHandler handler = new DeeplinkHandler(session);
        Map<String, InputField> fields = new HashMap<String, InputField>();
        // ValueField is an inner class, so it is created through the handler.
        fields.put("activationLink", handler.new ValueField(
                "https://activate.test/go?apidomain=cas.test&regid=R1&entcode=ENT-1&devid=D9"));
        // Entering the fields parses the link and saves the result once.
        handler.putEntries(fields);

        assertEquals(1, saved.size());
        EntitlementParams params = saved.get(0);
        // Each query parameter lands in its own field: apidomain, regid, entcode and devid.
        assertEquals("cas.test", params.apiDomain);
        assertEquals("R1", params.regId);
        assertEquals("ENT-1", params.entCode);
        assertEquals("D9", params.devId);
    }

    @Test
    public void linkWithoutEntitlementIsRejected() throws Exception {
        try {
            // The link has no entcode parameter.
            new DeeplinkHandler(session).parseLink("https://activate.test/go?apidomain=cas.test&regid=R1");
            // fail throws an AssertionError, which is not a WrappedException, so it passes through
            // the catch below.
            fail("a link without entcode was accepted");
        } catch (WrappedException expected) {
            // entcode must appear exactly once
        }
    }
}

package app.sps.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.melvinor.akamai.protocol.CasRegisterResponse;
import com.melvinor.akamai.protocol.CasRotateKeyResponse;

import app.cache.error.WrappedException;
import app.prefs.PrefKey;
import app.prefs.PrefValue;
import app.prefs.PreferencesApi;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The device's stored credentials: kept on registration, replaced on key rollover, dropped on revocation. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SpsAuthManagerTest {
    private final Map<PrefKey, String> stored = new HashMap<PrefKey, String>();

    /**
     * Only putAll, getString and removeKey keep state. Every other call returns false, 0, 0L or
     * null to match its return type, since a null returned for a primitive type would fail on
     * unboxing.
     */
    @SuppressWarnings("unchecked")
    private final PreferencesApi prefs = (PreferencesApi) Proxy.newProxyInstance(PreferencesApi.class.getClassLoader(),
            new Class<?>[] {PreferencesApi.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "putAll":
                        for (Map.Entry<PrefKey, PrefValue> e : ((Map<PrefKey, PrefValue>) args[0]).entrySet()) {
                            // Only the string form of each value is kept, so the manager's
                            // credentials must round-trip as strings for the getters below to
                            // match.
                            stored.put(e.getKey(), e.getValue().getString());
                        }
                        return true;
                    case "getString":
                        return stored.get(args[0]);
                    case "removeKey":
                        stored.remove(args[0]);
                        return null;
                    default:
                        Class<?> r = method.getReturnType();
                        if (r == boolean.class) return false;
                        if (r == int.class) return 0;
                        if (r == long.class) return 0L;
                        return null;
                }
            });

    @Test
    public void credentialsFollowRegistrationRolloverAndRevocation() throws Exception {
        // Only the preferences are supplied and the other five collaborators are null, so
        // registration, rollover and revocation here must not reach them.
        SpsAuthManager session = new SpsAuthManager(prefs, null, null, null, null, null);
        assertFalse(session.isRegistered());

        CasRegisterResponse registration = new CasRegisterResponse();
        registration.customer_id = "customer-7";
        registration.device_id = "device-1";
        registration.key_id = "k1";
        registration.key_type = "hmac_sha_256";
        registration.key = "a2V5LW9uZQ==";
        session.onRegisterResponse(registration);
        assertTrue(session.isRegistered());
        assertEquals("k1", session.getAuthNKeyId());
        assertEquals("a2V5LW9uZQ==", session.getAuthNKey());
        assertEquals("customer-7", session.getCustomerId());

        CasRotateKeyResponse rotated = new CasRotateKeyResponse();
        rotated.key_id = "k2";
        rotated.key_type = "hmac_sha_256";
        rotated.key = "a2V5LXR3bw==";
        // Rollover replaces the key id and key but keeps the device and customer identity from
        // registration, as the device id check below shows.
        session.onRotateKeyResponse(rotated);
        assertEquals("k2", session.getAuthNKeyId());
        assertEquals("a2V5LXR3bw==", session.getAuthNKey());
        assertEquals("device-1", session.getDeviceId());

        session.clearRegistration();
        assertFalse(session.isRegistered());
        // After revocation the key getter throws WrappedException instead of returning null.
        try {
            session.getAuthNKey();
            fail("a revoked device still has a key");
        } catch (WrappedException expected) {
            // no key once the registration is revoked
        }
    }
}

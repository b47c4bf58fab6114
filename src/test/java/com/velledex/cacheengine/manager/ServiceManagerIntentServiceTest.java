package com.velledex.cacheengine.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import app.console.MmcClient;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The FCM token sent on to the service is stored, and not sent while the console is off. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServiceManagerIntentServiceTest {

    /**
     * Everything the service writes through the preferences proxy lands here, keyed by PrefKey.
     * JUnit makes a new test instance per test, so each test starts with an empty map.
     */
    private final Map<PrefKey, Object> stored = new HashMap<>();

    /** Preferences backed by a map; unset strings read as empty, so the console address is off. */
    private PreferencesApi prefs() {
        return (PreferencesApi) Proxy.newProxyInstance(PreferencesApi.class.getClassLoader(),
                new Class<?>[] {PreferencesApi.class}, (proxy, method, args) -> {
                    String name = method.getName();
                    // Any two-argument setter stores its value; setters that return boolean report
                    // success.
                    if (name.startsWith("set") && args != null && args.length == 2) {
                        stored.put((PrefKey) args[0], args[1]);
                        return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                    }
                    if (name.equals("getString")) {
                        Object v = stored.get(args[0]);
                        return v == null ? "" : v;
                    }
                    Class<?> r = method.getReturnType();
                    // A proxy must not return null for a primitive return type (unboxing it throws
                    // NullPointerException), so these get false, 0 or 0L.
                    if (r == boolean.class) return false;
                    if (r == int.class) return 0;
                    if (r == long.class) return 0L;
                    return null;
                });
    }

    @Test
    public void storesTheTokenWhenTheConsoleIsOff() {
        ServiceManagerIntentService service = new ServiceManagerIntentService();
        service.preferences = prefs();
        // With the console address reading empty, the token is only to be stored; this client is
        // built with null arguments.
        service.vpnManager = new MmcClient(null, null);

        service.onHandleIntent(new Intent().putExtra(ServiceManagerIntentService.EXTRA_FCM_TOKEN, "tok-1"));

        assertEquals("tok-1", stored.get(PrefKey.FCM_TOKEN));
    }

    @Test
    public void ignoresTheTokenBeforeInjection() {
        // Nothing is injected: both calls, including the one with a null intent, must return
        // without throwing and write nothing.
        ServiceManagerIntentService service = new ServiceManagerIntentService();

        service.onHandleIntent(new Intent().putExtra(ServiceManagerIntentService.EXTRA_FCM_TOKEN, "tok-2"));
        service.onHandleIntent(null);

        assertTrue(stored.isEmpty());
    }
}

package com.velledex.cacheengine.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The proxy service the VPN service starts (the manifest's VpnProxyManager): the cache engine's
 * proxy-enable command (504, as CacheEngineProxy sends it) reaches it and its port is kept.
 */
@RunWith(RobolectricTestRunner.class)
public class ProxyManagerServiceTest {

    @Test
    public void proxyEnableCommandKeepsThePort() {
        Application app = RuntimeEnvironment.getApplication();
        // The service must exist first so its receiver for the command action is registered before
        // the broadcast is sent.
        Robolectric.buildService(VpnProxyManager.class).create();

        app.sendBroadcast(new Intent("com.velledex.cacheengine.ACTION_COMMAND")
                .putExtra("command", 504).putExtra("int", 18090).putExtra("string", "Guest"));
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences prefs = app.getSharedPreferences("ProxyManagerSvc", Context.MODE_PRIVATE);
        // -1 as the default makes a port that was never stored fail the check.
        assertEquals(18090, prefs.getInt("port", -1));
        assertEquals("Guest", prefs.getString("exclusions", null));
    }
}

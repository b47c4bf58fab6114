package com.velledex.cacheengine.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import app.prefs.PrefKey;

/**
 * The VPN service as the manifest registers it, under the real application: started enabled (the
 * tunnel's bring-up in Tunnel), it builds the tunnel through VpnService.Builder and runs the engine
 * on it; the disable command stops it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VpnCacheServiceTest.ShadowVpnBuilder.class)
public class VpnCacheServiceTest {

    /**
     * The host's side of the builder (its address parsing and package checks are the platform's own):
     * records the tunnel's addresses, routes and excluded apps, and establish() hands out a descriptor (a file here).
     */
    @Implements(VpnService.Builder.class)
    public static class ShadowVpnBuilder {
        /**
         * The count is written from the service's side and read on the test thread; volatile makes
         * the write visible to the test.
         */
        static volatile int established;
        /**
         * A CopyOnWriteArrayList, because builder calls and the test's reads can happen on
         * different threads.
         */
        static final List<String> config = new CopyOnWriteArrayList<>();
        /**
         * Each method returns the real builder, so the service's chained calls go on working.
         */
        @RealObject
        VpnService.Builder builder;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            config.add("address " + address + "/" + prefixLength);
            return builder;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            config.add("route " + address + "/" + prefixLength);
            return builder;
        }

        @Implementation
        protected VpnService.Builder addDisallowedApplication(String packageName) {
            config.add("disallowed " + packageName);
            return builder;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            config.add("dns " + address);
            return builder;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            // The test expects exactly one establish, so a second bring-up fails it.
            established++;
            // The descriptor opens a temporary file, deleted when the JVM exits. Reads and writes
            // on the tunnel go to that file.
            File tun = File.createTempFile("tun", ".dev");
            tun.deleteOnExit();
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    @Test
    public void tunnelIsEstablishedAndStoppedOnRequest() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof VpnApplication);
        VpnCacheService service;
        try (Tunnel tunnel = new Tunnel()) {
            service = tunnel.service;
            assertEquals(1, ShadowVpnBuilder.established);
            assertTrue(ShadowVpnBuilder.config.toString(), ShadowVpnBuilder.config.containsAll(
                    Arrays.asList("address 10.8.0.1/32", "route 0.0.0.0/0")));
            assertTrue(service.moboSharedPrefs.getBoolean(PrefKey.HASVPN));
            // the app's DNS manager came up with the tunnel and runs its heartbeat
            assertNotNull(service.dnsManager.heartbeat.statsHook);
        }
        // closing the tunnel sent the disable command and waited until the service stopped itself
        assertEquals(1, service.state);
    }
}

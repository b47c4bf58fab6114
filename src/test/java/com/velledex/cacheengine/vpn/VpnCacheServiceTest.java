package com.velledex.cacheengine.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.velledex.cacheengine.manager.ServiceManager;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.core.engine.component.VpnComponentImpl;
import app.deeplink.DeeplinkHandler;
import app.prefs.PrefKey;
import f.g.setup.InputField;
import server.standin.CasStandIn;
import server.standin.ConsoleStandIn;
import server.standin.StandIns;
import server.standin.LoopbackServer;

/**
 * The VPN service as the manifest registers it, under the real application: started enabled, it
 * builds the tunnel through VpnService.Builder and runs the engine on it; the disable command
 * stops it.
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
        static volatile int established;
        static final List<String> config = new CopyOnWriteArrayList<>();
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
            established++;
            File tun = File.createTempFile("tun", ".dev");
            tun.deleteOnExit();
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    @Test
    public void tunnelIsEstablishedAndStoppedOnRequest() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof VpnApplication);
        // loopback stand-ins: the network test before establishing (the config's connectionTestPort),
        // the activation server (registers the device when the service starts) and the console
        try (LoopbackServer network = new LoopbackServer(18086, 60_000);
                LoopbackServer casServer = new LoopbackServer(StandIns.CAS_PORT, 60_000);
                LoopbackServer consoleServer = new LoopbackServer(StandIns.CONSOLE_PORT, 60_000)) {
            new ConsoleStandIn(consoleServer);
            CasStandIn cas = new CasStandIn(casServer);
            cas.entitlements.add("ENT-1");
            // the manifest's version and <meta-data> (moboSdkVerName), which the client info reads
            PackageInfo packageInfo = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
            if (packageInfo.versionName == null) {
                packageInfo.versionName = "1.0.0.0";
            }
            android.content.pm.ApplicationInfo info = packageInfo.applicationInfo;
            if (info.metaData == null) {
                info.metaData = new android.os.Bundle();
                info.metaData.putString("moboSdkVerName", "1.0.0.0");
            }
            // the device's activation link, entered as the setup wizard's form enters it
            VpnComponentImpl component = (VpnComponentImpl) ((VpnApplication) app).component;
            DeeplinkHandler links = new DeeplinkHandler(component.clientStateProvider.get());
            Map<String, InputField> fields = new HashMap<>();
            fields.put("activationLink", links.new ValueField(
                    "https://activate.test/go?apidomain=127.0.0.1&regid=R1&entcode=ENT-1&devid=D9"));
            links.putEntries(fields);

            connectMobileNetwork(app);
            ServiceController<VpnCacheService> controller = Robolectric.buildService(VpnCacheService.class).create();
            final VpnCacheService service = controller.get();
            service.moboSharedPrefs.setBoolean(PrefKey.ENABLED, true);
            controller.startCommand(0, 1);
            // the start registers the device with the activation server; the tunnel waits for it
            // and for the user's consent to the VPN (the prompt's result), then the enable command
            waitFor(() -> component.clientStateProvider.get().isRegistered());
            service.moboSharedPrefs.setBoolean(PrefKey.HASVPN, true);
            ServiceManager.sendToggleCommand(app, true);

            waitFor(() -> service.isVpnInterfaceEstablished() && service.state == 4);
            assertEquals(1, ShadowVpnBuilder.established);
            assertTrue(ShadowVpnBuilder.config.toString(), ShadowVpnBuilder.config.containsAll(
                    Arrays.asList("address 10.8.0.1/32", "route 0.0.0.0/0")));
            assertTrue(service.moboSharedPrefs.getBoolean(PrefKey.HASVPN));
            // the app's DNS manager came up with the tunnel and runs its heartbeat
            assertNotNull(service.dnsManager.heartbeat.statsHook);

            ServiceManager.sendToggleCommand(app, false);
            waitFor(() -> shadowOf(service).isStoppedBySelf() && !service.isVpnInterfaceEstablished());
            assertEquals(1, service.state);
            // the registration outlives the application object (later tests in this process
            // would start activated): drop it
            component.clientStateProvider.get().clearRegistration();
        }
    }

    /** The phone's uplink: a connected mobile network on one of this machine's own IPv4
     * addresses (also its DNS server, never asked here). */
    private static void connectMobileNetwork(Application app) throws Exception {
        InetAddress address = null;
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                if (a instanceof Inet4Address && !a.isLoopbackAddress() && !a.isLinkLocalAddress()) {
                    address = a;
                }
            }
        }
        assertNotNull("no non-loopback IPv4 interface on this machine", address);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        Network network = ShadowNetwork.newInstance(100);
        shadowOf(connectivity).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress(address, 24));
        link.addDnsServer(address);
        shadowOf(connectivity).setLinkProperties(network, link);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }
}

package com.velledex.cacheengine.vpn;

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
import android.os.Looper;

import com.velledex.cacheengine.manager.ServiceManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.core.engine.component.VpnComponentImpl;
import app.deeplink.DeeplinkHandler;
import app.prefs.PrefKey;
import f.g.setup.InputField;
import server.standin.CasStandIn;
import server.standin.ConsoleStandIn;
import server.standin.LoopbackServer;
import server.standin.StandIns;

/**
 * The app's VPN service, started as the manifest registers it under the real application, with its
 * tunnel up (for a test class run with VpnCacheServiceTest.ShadowVpnBuilder): the stand-ins the
 * start talks to on loopback, the device activated through its activation link, a mobile network
 * connected, the user's consent given and the enable command sent. close() sends the disable
 * command and waits until the service has stopped itself.
 */
public final class Tunnel implements AutoCloseable {
    public final Application app = RuntimeEnvironment.getApplication();
    public final VpnComponentImpl component = (VpnComponentImpl) ((VpnApplication) app).component;
    public final VpnCacheService service;
    // the network test before establishing (the config's connectionTestPort), the activation
    // server (registers the device when the service starts) and the console
    private final LoopbackServer network = new LoopbackServer(18086, 60_000);
    private final LoopbackServer casServer = new LoopbackServer(StandIns.CAS_PORT, 60_000);
    private final LoopbackServer consoleServer = new LoopbackServer(StandIns.CONSOLE_PORT, 60_000);

    public Tunnel() throws Exception {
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
        DeeplinkHandler links = new DeeplinkHandler(component.clientStateProvider.get());
        Map<String, InputField> fields = new HashMap<>();
        fields.put("activationLink", links.new ValueField(
                "https://activate.test/go?apidomain=127.0.0.1&regid=R1&entcode=ENT-1&devid=D9"));
        links.putEntries(fields);

        connectMobileNetwork(app);
        ServiceController<VpnCacheService> controller = Robolectric.buildService(VpnCacheService.class).create();
        service = controller.get();
        service.moboSharedPrefs.setBoolean(PrefKey.ENABLED, true);
        // the user's consent to the VPN (the prompt's result); without it the start opens the front screen
        service.moboSharedPrefs.setBoolean(PrefKey.HASVPN, true);
        controller.startCommand(0, 1);
        // the start registers the device with the activation server; the tunnel waits for it,
        // then the enable command
        waitFor(() -> component.clientStateProvider.get().isRegistered());
        ServiceManager.sendToggleCommand(app, true);
        waitFor(() -> service.isVpnInterfaceEstablished() && service.state == 4);
    }

    @Override
    public void close() throws Exception {
        try {
            ServiceManager.sendToggleCommand(app, false);
            waitFor(() -> shadowOf(service).isStoppedBySelf() && !service.isVpnInterfaceEstablished());
            // the registration outlives the application object (later tests in this process
            // would start activated): drop it
            component.clientStateProvider.get().clearRegistration();
        } finally {
            network.close();
            casServer.close();
            consoleServer.close();
        }
    }

    /** The phone's uplink: a connected mobile network on one of this machine's own IPv4
     * addresses, its DNS server on loopback (port 53: DnsStandIn where a test asks it). */
    public static void connectMobileNetwork(Application app) throws Exception {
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
        link.addDnsServer(InetAddress.getLoopbackAddress());
        shadowOf(connectivity).setLinkProperties(network, link);
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }
}

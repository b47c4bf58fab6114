package app.net.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;

import com.velledex.cacheengine.vpn.FreshStart;

import app.cache.manager.ProxyControlBase;
import app.core.engine.component.VpnComponentImpl;
import app.di.TrafficDispatcher;
import net.rallaro.channel.ConnectionInfo;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

/**
 * Per-app traffic: the component's socket-owner resolver (the one the VPN service starts and the
 * traffic dispatcher hands out as its tracker) names the app behind each connection it is given.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTrafficOwnerTest.ShadowSocketOwner.class)
public class AppTrafficOwnerTest {

    /** The system's answer to "which uid owns this socket": the browser's, for port 40000. */
    @Implements(ConnectivityManager.class)
    public static class ShadowSocketOwner extends ShadowConnectivityManager {
        @Implementation
        protected int getConnectionOwnerUid(int protocol, InetSocketAddress local, InetSocketAddress remote) {
            // Protocol 6 is TCP; only local port 40000 maps to the browser's uid 10123, anything
            // else gets -1, the value for no owner.
            return protocol == 6 && local.getPort() == 40000 ? 10123 : -1;
        }
    }

    /**
     * Only the local port differs between connections; the remote end is the same for both.
     */
    private static ConnectionInfo connection(int localPort) {
        return new ConnectionInfo() {
            @Override public int getLocalPort() { return 6; }   // the IP protocol, as TcpConnection answers
            @Override public InetSocketAddress getLocalAddress2() { return new InetSocketAddress("10.0.0.2", localPort); }
            @Override public InetSocketAddress getRemoteAddress() { return new InetSocketAddress("93.184.216.34", 443); }
        };
    }

    @Test
    public void connectionsAreLabelledWithTheAppThatOwnsThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Installed under uid 10123 and mapped back to it, so that uid resolves to a package name
        // and a label.
        PackageInfo browser = new PackageInfo();
        browser.packageName = "com.example.browser";
        browser.applicationInfo = new ApplicationInfo();
        browser.applicationInfo.packageName = browser.packageName;
        browser.applicationInfo.uid = 10123;
        browser.applicationInfo.nonLocalizedLabel = "Browser";
        shadowOf(app.getPackageManager()).installPackage(browser);
        shadowOf(app.getPackageManager()).setPackagesForUid(10123, "com.example.browser");

        // FreshStart.run builds the component as the app's start does, so the resolver comes from
        // its real provider.
        VpnComponentImpl component = (VpnComponentImpl) FreshStart.run().component;
        ProcNetUidResolver resolver = component.procReaderProvider.get();
        // The dispatcher's tracker must be this very resolver, so the results below hold for what
        // the dispatcher uses.
        assertSame(resolver, ((TrafficDispatcher) component.proxyPlatform()).getTracker());

        ConnectionInfo owned = connection(40000);
        ConnectionInfo unknown = connection(40001);
        // Owners are filled in after setListener returns, so the loop polls for both names for up
        // to five seconds.
        resolver.start();
        try {
            resolver.setListener(owned);
            resolver.setListener(unknown);
            long deadline = System.currentTimeMillis() + 5000;
            while ((owned.remoteName == null || unknown.remoteName == null) && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
        } finally {
            // Stopped in finally, so the resolver does not keep running after a failed wait.
            resolver.stop();
        }
        // type holds the uid, remoteHost the package name and remoteName the app label.
        assertEquals(10123, owned.type);
        assertEquals("com.example.browser", owned.remoteHost);
        assertEquals("Browser", owned.remoteName);
        assertEquals(-1, unknown.type);
        // Without an owner, the name falls back to the second entry of ProxyControlBase.UNKNOWN.
        assertEquals(ProxyControlBase.UNKNOWN[1], unknown.remoteName);
    }
}

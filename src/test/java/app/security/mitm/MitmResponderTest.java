package app.security.mitm;

import com.velledex.common.config.BundledConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import app.cache.usage.AgentSettingsStore;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.mitm.MITMBroadcastReceiver;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Man-in-the-middle detection: the responder reports a failed host check once as the
 * MITM_Detected broadcast (carrying the settings token), the MITM receiver hands only that action
 * on, and the disconnect choice takes the device off the Wi-Fi network.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MitmResponderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void loadBundledConfig() throws Exception {
        // Installs the bundled config for code that reads the global config instance. resetConfig
        // clears it again.
        BundledConfig.install(tmp);
    }

    @After
    public void resetConfig() {
        MoboConfigInstance.reset();
    }

    private static AgentSettingsStore settingsWithToken(String token) {
        // getToken returns the given token and every other method returns null.
        return (AgentSettingsStore) Proxy.newProxyInstance(AgentSettingsStore.class.getClassLoader(),
                new Class<?>[]{AgentSettingsStore.class},
                (proxy, method, args) -> "getToken".equals(method.getName()) ? token : null);
    }

    @Test
    public void detectionIsBroadcastAndReachesTheMitmReceiver() {
        Context context = RuntimeEnvironment.getApplication();
        MitmResponder responder = new MitmResponder(context, settingsWithToken("home-wifi"));
        // The flag records that the detection was reported. A new responder starts without it.
        assertFalse(responder.mitmReported);

        responder.onMitmDetected();
        assertTrue(responder.mitmReported);
        List<Intent> sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent detected = sent.get(sent.size() - 1);
        assertEquals("com.melvinor.mitm.MITM_Detected", detected.getAction());
        // The settings token is carried in the "ssid" extra.
        assertEquals("home-wifi", detected.getStringExtra("ssid"));

        final List<String> handed = new ArrayList<>();
        MITMBroadcastReceiver receiver = new MITMBroadcastReceiver() {
            @Override
            public void onMitmDetected(Context c, Intent intent) {
                handed.add(intent.getStringExtra("ssid"));
            }
        };
        // An unrelated action must not be handed on, so only one intent reaches onMitmDetected.
        receiver.onReceive(context, new Intent("android.net.wifi.STATE_CHANGE"));
        receiver.onReceive(context, detected);
        assertEquals(1, handed.size());
        assertEquals("home-wifi", handed.get(0));
    }

    @Test
    public void disconnectChoiceDisablesTheWifiNetwork() {
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration network = new WifiConfiguration();
        // WifiConfiguration holds SSIDs in double quotes, while the token passed below is the bare
        // name.
        network.SSID = "\"cafe\"";
        int id = wifi.addNetwork(network);
        wifi.enableNetwork(id, true);
        assertTrue(Shadows.shadowOf(wifi).isNetworkEnabled(id));
        // The connection info names the added network, so the responder can tell which network to
        // disable.
        WifiInfo info = ShadowWifiInfo.newInstance();
        Shadows.shadowOf(info).setNetworkId(id);
        Shadows.shadowOf(wifi).setConnectionInfo(info);

        // onEvent is the disconnect choice.
        new MitmResponder(context, settingsWithToken("cafe")).onEvent();

        assertFalse(Shadows.shadowOf(wifi).isNetworkEnabled(id));
    }
}

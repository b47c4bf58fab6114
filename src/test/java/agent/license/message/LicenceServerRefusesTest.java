package agent.license.message;

import com.velledex.common.config.BundledConfig;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.velledex.agent.messaging.ClientControlMessage;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.console.MmcClient;
import app.net.callbacks.DefaultHttpConnection;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.slf4j.LoggerFactory;

import server.standin.LicenceStandIn;
import server.standin.LoopbackServer;
import server.standin.StandIns;

/**
 * A licence request to the licence server stand-in (which always refuses) yields no licence.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LicenceServerRefusesTest {
    @Test
    public void activeLicenceRequestIsRefused() throws Exception {
        MoboConfig config = BundledConfig.load();
        // Installed globally and never reset here; the prefs proxy below reads the console address
        // from it.
        MoboConfigInstance.config = config;
        try (LoopbackServer server = new LoopbackServer(StandIns.CONSOLE_PORT, 60_000)) {
            LicenceStandIn licences = new LicenceStandIn(server);
            // Only MMC_ADDRESS answers with a real value. Other boolean, String and long settings
            // read as false, "" and 0, and everything else as null.
            PreferencesApi prefs = (PreferencesApi) Proxy.newProxyInstance(PreferencesApi.class.getClassLoader(),
                    new Class<?>[] {PreferencesApi.class}, (proxy, method, args) -> {
                        if (method.getName().equals("getString") && args[0] == PrefKey.MMC_ADDRESS) {
                            return config.getGlobal().getManagementConsoleAddress();
                        }
                        Class<?> r = method.getReturnType();
                        return r == boolean.class ? (Object) false : r == String.class ? "" : r == long.class ? (Object) 0L : null;
                    });
            LicenseMessageClient client = new LicenseMessageClient("product", null, prefs, false,
                    new MmcClient(new DefaultHttpConnection(), null));
            Map<String, String> params = new HashMap<String, String>();
            params.put("agentGuid", "agent-1");
            // One-element out parameter; the client stores the server's answer in it.
            ClientControlMessage[] reply = new ClientControlMessage[1];
            // Null means no licence came back.
            assertNull(client.sendMessage(reply, params,
                    ClientControlMessage.METHOD_GET_ACTIVE_LICENSE, null, prefs, LoggerFactory.getLogger("test")));
            // the server's answer was read (a 200 with its JSON body), and it refused
            org.junit.Assert.assertEquals("200", reply[0].getResponseCode());
            org.junit.Assert.assertTrue(reply[0].getContentText().contains("ACTIVE_LICENSE_NOT_FOUND"));
            org.junit.Assert.assertEquals(1, licences.requests.size());
        }
    }
}

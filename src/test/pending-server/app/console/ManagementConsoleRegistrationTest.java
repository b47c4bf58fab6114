package app.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.velledex.agent.messaging.AgentControlMessage;
import com.velledex.agent.messaging.model.ClientMessage;
import com.velledex.agent.messaging.ClientControlMessage;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.MoboConfigParserFactoryImpl;

import agent.license.message.LicenseMessageClient;
import app.net.callbacks.DefaultHttpConnection;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.slf4j.LoggerFactory;

import server.standin.ConsoleStandIn;
import server.standin.LicenceStandIn;
import server.standin.LoopbackServer;
import server.standin.StandIns;

/**
 * Registration with the management console and a licence request, against the console and
 * licence stand-ins on the loopback address and port the app's config names.
 * (Pending: moves to src/test/java once app/console/MmcClient and agent/license compile.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ManagementConsoleRegistrationTest {
    private final Map<PrefKey, Object> stored = new HashMap<PrefKey, Object>();
    private LoopbackServer server;
    private ConsoleStandIn console;
    private PreferencesApi prefs;
    private MmcClient client;

    @Before
    public void setUp() throws Exception {
        File yml = File.createTempFile("mobo_config", ".yml");
        yml.deleteOnExit();
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("mobo_config.yml")) {
            Files.copy(in, yml.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        MoboConfig config = new MoboConfigParserFactoryImpl().create().loadMoboConfig(yml.getPath());
        MoboConfigInstance.config = config;
        server = new LoopbackServer(StandIns.CONSOLE_PORT, 60_000);
        console = new ConsoleStandIn(server);
        new LicenceStandIn(server);
        prefs = (PreferencesApi) Proxy.newProxyInstance(PreferencesApi.class.getClassLoader(),
                new Class<?>[] {PreferencesApi.class}, (proxy, method, args) -> {
                    String name = method.getName();
                    if (name.startsWith("set") && args != null && args.length == 2 && args[0] instanceof PrefKey) {
                        stored.put((PrefKey) args[0], args[1]);
                        return true;
                    }
                    Object value = args != null && args.length == 1 ? stored.get(args[0]) : null;
                    if (value != null) return value;
                    Class<?> r = method.getReturnType();
                    if (r == boolean.class) return false;
                    if (r == int.class) return 0;
                    if (r == long.class) return 0L;
                    if (r == String.class) return "";
                    return null;
                });
        stored.put(PrefKey.MMC_ADDRESS, config.getGlobal().getManagementConsoleAddress());
        ManagementConsoleManager2.ensureGuids(prefs);
        client = new MmcClient(new DefaultHttpConnection(), null);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void checkInRegistersTheAgent() throws Exception {
        ManagementConsoleManager2 mmc = new ManagementConsoleManager2(client, prefs);
        assertEquals("0", prefs.getString(PrefKey.MMC_AGENT_GUID));
        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("agentGuid", "0");
        AgentControlMessage reply = client.sendAgentMessage(AgentControlMessage.METHOD_BOOTSTRAP_CHECKIN,
                prefs.getString(PrefKey.MMC_ADDRESS), headers, null, true);
        assertTrue(reply.isEnabled());
        mmc.syncGuids(reply);
        String agentGuid = prefs.getString(PrefKey.MMC_AGENT_GUID);
        assertTrue(console.agents.containsKey(agentGuid));
        assertEquals(console.agents.get(agentGuid), prefs.getString(PrefKey.MMC_OWNER_GUID));
    }

    @Test
    public void licenceServerRefuses() {
        LicenseMessageClient licences = new LicenseMessageClient("product", null, prefs, false, client);
        Map<String, String> params = new HashMap<String, String>();
        params.put("agentGuid", "agent-1");
        ClientMessage<?> answer = licences.sendMessage(new ClientControlMessage[1], params,
                ClientControlMessage.METHOD_GET_ACTIVE_LICENSE, null, prefs, LoggerFactory.getLogger("test"));
        assertNull(answer);
    }
}

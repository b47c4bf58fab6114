package app.console;

import com.velledex.common.config.BundledConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;

import com.velledex.agent.messaging.model.AgentMessage;
import com.velledex.agent.messaging.model.AgentPluginSetting;
import com.velledex.agent.messaging.model.AgentPluginSettingProperty;
import com.velledex.agent.messaging.model.AgentUtilTask;
import com.velledex.agent.messaging.model.ProblemReportOptions;

import app.account.store.AccountManager;
import app.cache.manager.EmailReportSender;
import app.account.store.PreferencesManager;
import app.cache.usage.ProblemReportBackend;
import app.cache.usage.SettingsReader;
import app.net.callbacks.DefaultHttpConnection;
import app.prefs.Clock;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import f.g.q.j.session.SessionManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import server.standin.ConsoleStandIn;
import server.standin.LoopbackServer;
import server.standin.StandIns;

/**
 * The management-console poll: the first check-in registers the agent, later polls keep it in
 * sync, and a console that disables the agent stops the thread. Against the console stand-in on
 * the loopback address and port that the app's config names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ManagementConsoleManager2Test {
    /**
     * This map is shared by every stub of one test instance. JUnit builds a new instance for each
     * test, so each test starts with an empty map.
     */
    private final Map<Object, Object> stored = new HashMap<Object, Object>();
    private LoopbackServer server;

    @Before
    public void setUp() throws Exception {
        MoboConfig config = BundledConfig.load();
        // the config's userAgent is a whole header line with its CRLF (NetworkUtil parses it as one)
        if (!config.getGlobal().getUserAgent().startsWith("User-Agent:")) {
            // Wraps a bare value once, so "x" becomes "User-Agent: x\r\n". A value that is already
            // a header line is left as it is.
            config.getGlobal().setUserAgent("User-Agent: " + config.getGlobal().getUserAgent() + "\r\n");
        }
        MoboConfigInstance.config = config;
        // The console address is seeded into the stored preferences, so the client reads it
        // through the preferences stub.
        stored.put(PrefKey.MMC_ADDRESS, config.getGlobal().getManagementConsoleAddress());
        // StandIns.CONSOLE_PORT has to match the port the config names.
        server = new LoopbackServer(StandIns.CONSOLE_PORT, 60_000);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void checkInRegistersThenConsoleDisables() {
        ConsoleStandIn console = new ConsoleStandIn(server);
        PreferencesApi prefs = stub(PreferencesApi.class);
        ManagementConsoleManager2 mmc = new ManagementConsoleManager2(new MmcClient(new DefaultHttpConnection(), null), prefs, null);
        ManagementConsoleManager2.ensureGuids(prefs);
        // Before the first check-in the agent guid is "0". Registration replaces it with the guid
        // the console assigns.
        assertEquals("0", prefs.getString(PrefKey.MMC_AGENT_GUID));

        // Most collaborators are stubs that return defaults. runMmcTasks needs a host even though
        // these polls use little of it.
        ManagementConsoleManager host = new ManagementConsoleManager(stub(Clock.class), new ConnectionState(),
                new StatsAggregator(stub(AccountManager.class), new UsageTracker(), new LinkedList<>()),
                stub(SessionManager.class), stub(AccountManager.class), stub(PreferencesManager.class), prefs, mmc,
                null, new PostScheduler(stub(Clock.class), stub(PostIntervals.class), prefs), stub(PostIntervals.class),
                stub(SettingsReader.class), null, stub(ProblemReportBackend.class), null);

        PostDelay delay = new PostDelay();
        // A non-null delay means the poll thread keeps going. null, as below, means it stops.
        assertNotNull(mmc.runMmcTasks(delay, host));
        String agentGuid = prefs.getString(PrefKey.MMC_AGENT_GUID);
        assertTrue(console.agents.containsKey(agentGuid));
        // The console records each agent guid against the owner guid the agent sent.
        assertEquals(console.agents.get(agentGuid), prefs.getString(PrefKey.MMC_OWNER_GUID));

        assertNotNull(mmc.runMmcTasks(delay, host));
        // The second call the console saw must be getAgentMessage, and no second agent may
        // register.
        assertTrue(console.methods.get(1).startsWith("getAgentMessage"));
        assertEquals(1, console.agents.size());

        console.disabled.add(agentGuid);
        // A console that disables the agent ends the poll with null and stores
        // MMC_CLIENT_DISABLED.
        assertNull(mmc.runMmcTasks(delay, host));
        assertTrue(prefs.getBoolean(PrefKey.MMC_CLIENT_DISABLED));
    }

    @Test
    public void consoleProblemReportRequestReachesTheReportServer() {
        ConsoleStandIn console = new ConsoleStandIn(server);
        List<String> reports = new CopyOnWriteArrayList<String>();
        // This handler is added on the same server after the console's handlers are registered.
        server.handle("/report", exchange -> {
            reports.add(exchange.getRequestURI().getPath() + " " + new String(LoopbackServer.readBody(exchange), StandardCharsets.UTF_8));
            LoopbackServer.respond(exchange, 200, "text/plain", new byte[0]);
        });
        PreferencesApi prefs = stub(PreferencesApi.class);
        // The admin URL goes into the stored preferences, so the report goes to this server.
        stored.put(PrefKey.ADMIN_URL, server.host() + ":" + server.port);
        ManagementConsoleManager2.ensureGuids(prefs);
        ManagementConsoleManager2 mmc = new ManagementConsoleManager2(new MmcClient(new DefaultHttpConnection(), null), prefs,
                new EmailReportSender(null, null));
        ManagementConsoleManager host = new ManagementConsoleManager(stub(Clock.class), new ConnectionState(),
                new StatsAggregator(stub(AccountManager.class), new UsageTracker(), new LinkedList<>()),
                stub(SessionManager.class), stub(AccountManager.class), stub(PreferencesManager.class), prefs, mmc,
                null, new PostScheduler(stub(Clock.class), stub(PostIntervals.class), prefs), stub(PostIntervals.class),
                stub(SettingsReader.class), new XStreamSerializer(), stub(ProblemReportBackend.class), null);
        PostDelay delay = new PostDelay();
        // The first poll registers the agent, so its guid is known before a task is queued for it.
        mmc.runMmcTasks(delay, host);
        String agentGuid = prefs.getString(PrefKey.MMC_AGENT_GUID);

        // the console admin asks this agent for a problem report
        ProblemReportOptions options = new ProblemReportOptions();
        options.setAdminNotes("ticket 42");
        AgentPluginSetting setting = new AgentPluginSetting();
        setting.setTaskType(AgentPluginSetting.PLUGIN_SETTING_TASK_TYPE_REQUEST_PROBLEM_REPORT);
        setting.addAgentPluginSettingProperty(new AgentPluginSettingProperty(
                AgentPluginSetting.PLUGIN_SETTING_PROPERTY_TYPE_PROBLEM_REPORT_OPTIONS, options));
        AgentUtilTask task = new AgentUtilTask();
        task.setTransactionId(9L);
        task.addAgentPluginSetting(setting);
        AgentMessage message = new AgentMessage();
        message.setAgentTaskList(new ArrayList<AgentUtilTask>(Collections.singletonList(task)));
        // The task is queued under this agent's guid and serialized with the same serializer the
        // host uses to read it.
        console.tasks.put(agentGuid, new XStreamSerializer().serialize(message));

        assertNotNull(mmc.runMmcTasks(delay, host));
        assertEquals(1, reports.size());
        // The report path must start with /report/ and contain the agent guid, and the body must
        // carry the admin notes.
        assertTrue(reports.get(0), reports.get(0).startsWith("/report/") && reports.get(0).contains("/" + agentGuid)
                && reports.get(0).contains("ticket 42"));
        // The console's last call must be postLogs, which means the result is sent after the
        // report.
        assertTrue(console.methods.toString(), console.methods.get(console.methods.size() - 1).startsWith("postLogs"));
    }

    /** The app's own interfaces: preference setters store, getters read back, the rest do nothing. */
    @SuppressWarnings("unchecked")
    private <T> T stub(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            String name = method.getName();
            // Only PreferencesApi stubs touch the map. Two-argument setters store key to value and
            // return true.
            if (type == PreferencesApi.class && args != null && args.length == 2 && name.startsWith("set")) {
                stored.put(args[0], args[1]);
                return true;
            }
            // A one-argument call returns the stored value only for a stored key, and that value's
            // type must fit the getter's return type. Any other key falls through to the defaults.
            if (type == PreferencesApi.class && args != null && args.length == 1 && stored.containsKey(args[0])) {
                return stored.get(args[0]);
            }
            Class<?> r = method.getReturnType();
            if (r == boolean.class) return false;
            if (r == int.class) return 0;
            if (r == long.class) return 0L;
            if (r == String.class) return "";
            return null;
        });
    }
}

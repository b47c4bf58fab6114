package app.cache.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.velledex.agent.messaging.model.AgentPluginSetting;
import com.velledex.agent.messaging.model.AgentPluginSettingProperty;
import com.velledex.agent.messaging.model.AgentUtilTask;
import com.velledex.agent.messaging.model.ProblemReportOptions;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.cache.usage.ProblemReportBackend;
import app.console.XStreamSerializer;
import app.di.PrefStoreFactory;
import app.prefs.OptimizationLevelValidator;
import app.prefs.PrefDefaults;
import app.prefs.PrefKey;
import app.prefs.SharedPreferencesStore;
import f.g.q.j.session.SessionManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import server.standin.LoopbackServer;

/**
 * The console's problem-report request (REQUEST_PROBLEM_REPORT): the task zips the logs through
 * the report backend, posts the report with the request's text and options to the report server,
 * and posts its result to the console; a bad options value sends no report and answers
 * MISCONFIGURED. Both servers are one loopback stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProblemReportTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LoopbackServer server;
    private final AtomicReference<String> report = new AtomicReference<>();
    private final AtomicReference<String> consoleResult = new AtomicReference<>();
    private SharedPreferencesStore prefs;
    private ProblemReportCheck owner;

    @Before
    public void setUp() throws Exception {
        // The report server and the console share this one port: the console's result arrives on
        // /client/rpc and the report on any other path.
        server = new LoopbackServer(30_000);
        server.handle("/client/rpc", exchange -> {
            consoleResult.set(gunzipTail(LoopbackServer.readBody(exchange)));
            // An empty 200 answer is enough for the task to treat the console post as delivered.
            LoopbackServer.respond(exchange, 200, "text/plain", new byte[0]);
        });
        server.handle("/", exchange -> {
            report.set(new String(LoopbackServer.readBody(exchange), StandardCharsets.UTF_8));
            LoopbackServer.respond(exchange, 200, "text/plain", "thanks".getBytes(StandardCharsets.UTF_8));
        });
        // SSL is off and the console port is this server's port, so the console post goes here
        // over plain HTTP.
        GlobalConfig global = new GlobalConfig();
        global.setUseSSL(false);
        global.setManagementConsolePort(server.port);
        global.setPostSystemInfoToMmc(false);
        MoboConfig config = new MoboConfig();
        config.setGlobal(global);
        MoboConfigInstance.setMoboConfig(config);

        PrefDefaults defaults = new PrefDefaults();
        prefs = new SharedPreferencesStore(new PrefStoreFactory(RuntimeEnvironment.getApplication()).getPrefStore("pr_task_test"),
                defaults, new OptimizationLevelValidator(defaults));
        // The admin URL as host:port points the report post at the same server, and
        // PROBLEM_REPORT_SSL false keeps it plain HTTP.
        prefs.setString(PrefKey.ADMIN_URL, server.host() + ":" + server.port);
        prefs.setBoolean(PrefKey.PROBLEM_REPORT_SSL, false);
        prefs.setString(PrefKey.MMC_ADDRESS, server.host());
        // The agent guid matches the one passed to the task.
        prefs.setString(PrefKey.MMC_AGENT_GUID, "agent-2");
        prefs.setString(PrefKey.MMC_OWNER_GUID, "owner-1");

        // The file's text is checked in the sent report, so the report has to carry the zipped
        // file's contents.
        final File zip = tmp.newFile("error.zip");
        Files.write(zip.toPath(), "zipped logs".getBytes(StandardCharsets.UTF_8));
        // The host's session (nothing to read from it here) and the part that zips the logs.
        SessionManager session = (SessionManager) Proxy.newProxyInstance(SessionManager.class.getClassLoader(),
                new Class<?>[] {SessionManager.class}, (proxy, method, args) -> null);
        // Every method but createReportFile returns null. A backend method with a primitive return
        // type would therefore throw NullPointerException on unboxing.
        ProblemReportBackend backend = (ProblemReportBackend) Proxy.newProxyInstance(ProblemReportBackend.class.getClassLoader(),
                new Class<?>[] {ProblemReportBackend.class},
                (proxy, method, args) -> method.getName().equals("createReportFile") ? zip : null);
        owner = new ProblemReportCheck(session, prefs, new XStreamSerializer(), backend, new EmailReportSender(null, null));
    }

    @After
    public void tearDown() {
        server.close();
        // The config is static, so it is reset to keep it out of later tests in the same JVM.
        MoboConfigInstance.reset();
    }

    @Test
    public void requestedReportIsSentAndTheConsoleToldOk() {
        ProblemReportOptions options = new ProblemReportOptions();
        options.setAdminNotes("ticket 42");
        options.setRequestingUser("Support Desk");

        task(options).run();

        String sent = report.get();
        // The description passed to the task and both option fields must appear in the report
        // body.
        assertTrue(sent, sent.contains("Pages load slowly") && sent.contains("ticket 42") && sent.contains("Support Desk"));
        assertTrue(sent, sent.contains("zipped logs"));
        // The console must see OK and must not see FAILED.
        assertTrue(consoleResult.get(), consoleResult.get().contains("OK") && !consoleResult.get().contains("FAILED"));
    }

    @Test
    public void badOptionsSendNothingAndAnswerMisconfigured() {
        // An Integer is not a ProblemReportOptions, so the options property is the bad value.
        task(Integer.valueOf(7)).run();

        // No request reached the "/" handler, so no report was posted.
        assertNull(report.get());
        assertTrue(consoleResult.get(), consoleResult.get().contains("MISCONFIGURED"));
    }

    private ProblemReportTask task(Object options) {
        AgentPluginSetting setting = new AgentPluginSetting();
        setting.setTaskType(AgentPluginSetting.PLUGIN_SETTING_TASK_TYPE_REQUEST_PROBLEM_REPORT);
        setting.addAgentPluginSettingProperty(new AgentPluginSettingProperty(
                AgentPluginSetting.PLUGIN_SETTING_PROPERTY_TYPE_PROBLEM_REPORT_OPTIONS, options));
        AgentUtilTask task = new AgentUtilTask();
        task.setTransactionId(5L);
        task.addAgentPluginSetting(setting);
        // The description given here is the text the first test looks for in the report.
        return new ProblemReportTask(owner, "agent-2", setting.getTaskType(), task, setting, "Pages load slowly");
    }

    /** The console message is a text header followed by the gzipped serialized logs. */
    private static String gunzipTail(byte[] body) throws java.io.IOException {
        int start = 0;
        // Finds the first 0x1f 0x8b pair, which is the gzip header. The bound keeps both bytes
        // inside the body.
        while (start + 1 < body.length && !((body[start] & 0xff) == 0x1f && (body[start + 1] & 0xff) == 0x8b)) {
            start++;
        }
        // Fails when the body has no gzip header at all.
        assertTrue("no gzip payload", start + 1 < body.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body, start, body.length - start))) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}

package app.cache.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.velledex.common.config.BundledConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.cache.usage.MultipartProblemReport;
import app.cache.usage.ReportResult;
import app.di.PrefStoreFactory;
import app.net.callbacks.Headers;
import app.net.callbacks.HttpRequest;
import app.prefs.OptimizationLevelValidator;
import app.prefs.PrefDefaults;
import app.prefs.PrefKey;
import app.prefs.SharedPreferencesStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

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
 * A problem report goes to the report server of the bundled config (its address with the port) as
 * a multipart form: the user's fields and the zip of logs; the server's 200 makes it a success.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProblemReportSenderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void config() throws Exception {
        MoboConfigInstance.setMoboConfig(BundledConfig.load());
    }

    @After
    public void reset() {
        MoboConfigInstance.reset();
    }

    @Test
    public void reportIsPostedWithItsFieldsAndZip() throws Exception {
        // the report server's port in the bundled config
        try (LoopbackServer server = new LoopbackServer(MoboConfigInstance.get().getGlobal().getProblemReportServerPort(), 30_000)) {
            AtomicReference<String> received = new AtomicReference<>();
            server.handle("/", exchange -> {
                received.set(exchange.getRequestURI().getPath() + "\n"
                        + new String(LoopbackServer.readBody(exchange), StandardCharsets.UTF_8));
                LoopbackServer.respond(exchange, 200, "text/plain", "thanks".getBytes(StandardCharsets.UTF_8));
            });
            PrefDefaults defaults = new PrefDefaults();
            SharedPreferencesStore prefs = new SharedPreferencesStore(
                    new PrefStoreFactory(RuntimeEnvironment.getApplication()).getPrefStore("report_test"),
                    defaults, new OptimizationLevelValidator(defaults));
            prefs.setString(PrefKey.MMC_OWNER_GUID, "owner-1");
            prefs.setString(PrefKey.MMC_AGENT_GUID, "agent-2");

            File zip = tmp.newFile("error.zip");
            Files.write(zip.toPath(), "zipped logs".getBytes(StandardCharsets.UTF_8));
            ProblemReportSender.ReportParams params = new ProblemReportSender.ReportParams();
            params.username = "Ann";
            params.email = "ann@example.com";
            params.description = "Pages load slowly";
            params.errorZip = zip;

            AtomicReference<Object> answer = new AtomicReference<>();
            ReportResult result = ProblemReportSender.submitReport(params, null,
                    new EmailReportSender(null, null), prefs, null, null, true, answer::set);

            assertEquals(ReportResult.SUCCESS, result);
            String request = received.get();
            assertTrue(request, request.startsWith("/report/owner-1/agent-2"));
            assertTrue(request.contains("name=\"name\"") && request.contains("Ann"));
            assertTrue(request.contains("name=\"email\"") && request.contains("ann@example.com"));
            assertTrue(request.contains("name=\"desc\"") && request.contains("Pages load slowly"));
            assertTrue(request.contains("filename=\"errorzip.zip\"") && request.contains("zipped logs"));
        }
    }

    @Test
    public void contentLengthCountsTheBytesOfAccentedText() throws Exception {
        HttpRequest request = new MultipartProblemReport(null).createRequest(new URL("http://127.0.0.1/report"),
                Collections.singletonMap("desc", "Café lädt langsam"));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        request.writeParts(body);
        assertEquals(String.valueOf(body.size()), request.headers.getFirstValue(Headers.HeaderName.CONTENT_LENGTH));
    }
}

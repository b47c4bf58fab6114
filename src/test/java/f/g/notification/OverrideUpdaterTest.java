package f.g.notification;

import com.velledex.common.config.BundledConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;
import com.velledex.common.config.MoboConfigInstance;

import app.di.PrefStoreFactory;
import app.prefs.OptimizationLevelValidator;
import app.prefs.PrefDefaults;
import app.prefs.SharedPreferencesStore;
import app.prefs.paths.AppPaths;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The push message's UPDATE_YAML task: OverrideUpdater has the management console's OVERRIDE_ODB
 * task download the partner YAML (here from a loopback server) and apply it as the configuration;
 * a YAML that does not load leaves the previous configuration in force.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OverrideUpdaterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private byte[] served;
    private String bundled;
    private OverrideUpdater updater;

    /** The app's paths before this test, put back after it (they are process-wide). */
    private final String[][] savedPaths = new String[2][];

    @Before
    public void setUp() throws Exception {
        savedPaths[0] = new String[] {AppPaths.BIN_DIR.path, AppPaths.BIN_DIR.reportLines};
        savedPaths[1] = new String[] {AppPaths.USER_DIR.path, AppPaths.USER_DIR.reportLines};
        // install() redirects the paths into tmp and resets the instance; the old paths were saved
        // just before.
        File config = BundledConfig.install(tmp);
        // The installed text is the base that the served YAML is made from.
        bundled = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
        // Loads the bundled config now, so each test starts with it in force.
        MoboConfigInstance.get();

        PrefDefaults defaults = new PrefDefaults();
        SharedPreferencesStore prefs = new SharedPreferencesStore(
                new PrefStoreFactory(RuntimeEnvironment.getApplication()).getPrefStore("override_test"),
                defaults, new OptimizationLevelValidator(defaults));
        updater = new OverrideUpdater(null, prefs, null, null, null);

        // Port 0 lets the system pick a free port; url() reads the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/partner.yml", exchange -> {
            // served is set by each test before updateYaml, and its length gives a fixed-length
            // response.
            exchange.sendResponseHeaders(200, served.length);
            exchange.getResponseBody().write(served);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Restores the process-wide paths, so later test classes do not point into this deleted
        // tmp folder.
        AppPaths.BIN_DIR.setPath(savedPaths[0][0]);
        AppPaths.BIN_DIR.setDirectoryPath(savedPaths[0][1]);
        AppPaths.USER_DIR.setPath(savedPaths[1][0]);
        AppPaths.USER_DIR.setDirectoryPath(savedPaths[1][1]);
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
        MoboConfigInstance.reset();
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/partner.yml";
    }

    @Test
    public void downloadedYamlBecomesTheConfiguration() {
        String before = MoboConfigInstance.get().getGlobal().getDownloadUrl();
        // Replaces every occurrence of the current download URL; nothing needs to listen at the
        // new URL, only the value is checked.
        served = bundled.replace(before, "http://127.0.0.1:18085/override").getBytes(StandardCharsets.UTF_8);

        assertTrue(updater.updateYaml(url()));
        assertEquals("http://127.0.0.1:18085/override", MoboConfigInstance.get().getGlobal().getDownloadUrl());
    }

    @Test
    public void yamlThatDoesNotLoadKeepsThePreviousConfiguration() {
        String before = MoboConfigInstance.get().getGlobal().getDownloadUrl();
        // An unclosed flow sequence, so the YAML fails to parse.
        served = "global: [unclosed".getBytes(StandardCharsets.UTF_8);

        // updateYaml answers false, and the config loaded before stays in force.
        assertFalse(updater.updateYaml(url()));
        assertEquals(before, MoboConfigInstance.get().getGlobal().getDownloadUrl());
    }
}

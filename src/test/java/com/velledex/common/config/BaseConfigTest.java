package com.velledex.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import app.prefs.ServerRegion;
import com.velledex.agent.messaging.model.ConnectionType;
import app.prefs.PrefDefaults;
import app.prefs.PrefKey;
import app.prefs.SurveyTrialManager;
import app.prefs.paths.AppPaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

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
 * The YAML configuration: the bundled asset copied to the runtime folder, parsed, read by the
 * features, replaced by a new config (and kept when the new one is bad); the trial it configures.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseConfigTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File runtimeDir;

    @Before
    public void setUp() throws IOException {
        runtimeDir = tmp.newFolder("runtime");
        File userDir = tmp.newFolder("user");
        AppPaths.BIN_DIR.setPath(runtimeDir.getPath());
        AppPaths.BIN_DIR.setDirectoryPath(runtimeDir.getPath() + File.separator);
        AppPaths.USER_DIR.setPath(userDir.getPath());
        AppPaths.USER_DIR.setDirectoryPath(userDir.getPath() + File.separator);
        MoboConfigInstance.reset();
        MoboConfigInstance.setConfigParserFactory(new MoboConfigParserFactoryImpl());
    }

    @After
    public void tearDown() {
        MoboConfigInstance.reset();
    }

    /** Copies the bundled config from the app's assets, as the app does at first start. */
    private void copyBundledConfig() throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("mobo_config.yml");
             OutputStream out = new FileOutputStream(new File(runtimeDir, MoboConfigInstance.getName()))) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
    }

    private static String bundledText() throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("mobo_config.yml")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void bundledConfigIsParsedAndReadByFeatures() throws Exception {
        try {
            MoboConfigInstance.get();
            fail("no runtime config yet: the app treats this as corrupt and copies the bundled one");
        } catch (IllegalStateException expected) {
        }
        copyBundledConfig();

        MoboConfig config = MoboConfigInstance.get();
        GlobalConfig global = config.getGlobal();
        assertEquals("Generic", config.getDefaultApp().getName());
        assertEquals(5, global.getMaxLogFiles());
        assertEquals("127.0.0.1", global.getManagementConsoleAddress());
        assertEquals(18081, global.getAuthProvider("akamai").getApi().getCall("register").getPort());
        assertEquals("127.0.0.1", global.getDcpForwarding().getProxyHostname());
        // preferences read their defaults from the global section
        assertEquals("WARN", new PrefDefaults().getDefault(PrefKey.LOG_LEVEL).getString());
    }

    @Test
    public void newConfigReplacesOldAndBadOneIsRolledBack() throws Exception {
        copyBundledConfig();
        assertEquals(5, MoboConfigInstance.get().getGlobal().getMaxLogFiles());

        String updated = bundledText().replace("maxLogFiles: 5", "maxLogFiles: 7");
        assertTrue(MoboConfigInstance.applyYaml(updated.getBytes(StandardCharsets.UTF_8)));
        assertEquals(7, MoboConfigInstance.get().getGlobal().getMaxLogFiles());

        // no apps: fails validation, the previous file and config stay
        String broken = updated.replace("apps:\n  - name: Generic\n", "apps: []\n");
        try {
            MoboConfigInstance.applyYaml(broken.getBytes(StandardCharsets.UTF_8));
            fail("an invalid config must be refused");
        } catch (IOException expected) {
        }
        assertEquals(7, MoboConfigInstance.get().getGlobal().getMaxLogFiles());
        MoboConfigInstance.reset();
        MoboConfigInstance.setConfigParserFactory(new MoboConfigParserFactoryImpl());
        assertEquals(7, MoboConfigInstance.get().getGlobal().getMaxLogFiles());
    }

    @Test
    public void trialExpiresOnlyWhenEnabledAndPastItsEnd() throws Exception {
        copyBundledConfig();
        SurveyTrialManager trial = new SurveyTrialManager(null, null, null, null);
        // the bundled trial runs until its end
        assertTrue(trial.isTrialEnabled());
        assertFalse(trial.isTrialExpired());

        String ended = bundledText().replace("endAtMillis: 1893456000000",
                "endAtMillis: " + (System.currentTimeMillis() - 60_000L));
        MoboConfigInstance.applyYaml(ended.getBytes(StandardCharsets.UTF_8));
        assertTrue(trial.isTrialExpired());

        String disabled = ended.replace("trial:\n    enabled: true", "trial:\n    enabled: false");
        MoboConfigInstance.applyYaml(disabled.getBytes(StandardCharsets.UTF_8));
        assertFalse(trial.isTrialExpired());
    }

    @Test
    public void compressionProxyConfigFollowsConnectionAndKeepsConfiguredHost() throws Exception {
        copyBundledConfig();
        GlobalConfig global = MoboConfigInstance.get().getGlobal();

        DataCompressionProxyForwardingConfig cellular = global.getDataCompressionProxyForwardingConfig(
                ConnectionType.CELLULAR, false, "NONE", false, false, false, ServerRegion.US_EAST,
                false, "0", true, false, false, null, true);
        assertEquals("127.0.0.1", cellular.getProxyHostname());
        assertEquals(18087, cellular.getProxyPort());
        assertTrue(cellular.isEnableForwarding());
        assertTrue(cellular.isCompressing());

        DataCompressionProxyForwardingConfig wifi = global.getDataCompressionProxyForwardingConfig(
                ConnectionType.WIFI, true, "WPA2", false, false, false, ServerRegion.AUTO,
                false, "0", false, false, false, null, true);
        assertFalse(wifi.isEnableForwarding());
        // the shared config is not changed by the per-connection copies
        assertEquals(ServerRegion.AUTO, global.getDcpForwarding().getServerRegion());
    }

    @Test
    public void compressionProxyCopyKeepsConfiguredTimeoutAndAuth() throws Exception {
        copyBundledConfig();
        String configured = bundledText().replace("  dcpForwarding:\n    proxyPort: 18087\n",
                "  dcpForwarding:\n    proxyPort: 18087\n    timeoutThresholdMS: 5000\n    auth: {noauth: {statusCode: 401}}\n");
        MoboConfigInstance.applyYaml(configured.getBytes(StandardCharsets.UTF_8));

        DataCompressionProxyForwardingConfig cellular = MoboConfigInstance.get().getGlobal().getDataCompressionProxyForwardingConfig(
                ConnectionType.CELLULAR, false, "NONE", false, false, false, ServerRegion.US_EAST,
                false, "0", true, false, false, null, true);
        assertEquals(5000, cellular.getTimeoutThresholdMS());
        assertEquals(401, cellular.getAuth().getNoauth().getStatusCode());
    }

    @Test
    public void disableNotificationSetForAllConnectionsNotifiesForEachType() throws Exception {
        copyBundledConfig();
        String configured = bundledText().replace("  dcpForwarding:\n",
                "  toggleEnabledUIConfig: {show: true, labelOn: 'On', labelOff: 'Off', notifyOnDisabled: all}\n  dcpForwarding:\n");
        assertTrue(MoboConfigInstance.applyYaml(configured.getBytes(StandardCharsets.UTF_8)));

        ToggleEnabledUIConfig toggle = MoboConfigInstance.get().getGlobal().getToggleEnabledUIConfig();
        assertTrue(toggle.isNotifyOnDisable(ConnectionType.WIFI));
        assertTrue(toggle.isNotifyOnDisable(ConnectionType.CELLULAR));
    }

    @Test
    public void interstitialPageShowsTheSiteAddressAsText() {
        NonSecureDCPRetryPromptConfig prompt = new DataCompressionProxyForwardingAlternateConfig().getNonSecureRetryRequests()[0];
        String body = prompt.getPromptHtml().getBody();
        // the address is set as the text of an element, never written into the page as markup
        assertFalse(body.contains("document.write"));
        assertTrue(body.contains(".textContent=document.location.href"));
    }
}

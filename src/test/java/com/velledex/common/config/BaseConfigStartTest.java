package com.velledex.common.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.velledex.cacheengine.vpn.FreshStart;
import com.velledex.cacheengine.vpn.VpnApplication;

import app.core.engine.component.VpnComponentImpl;
import app.prefs.TrialManager;
import app.prefs.paths.AppPaths;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (VpnApplication -> CacheUtilities.initApplication) copies the bundled config to the
 * runtime folder when there is none, copies it again when the one there is corrupt, and the
 * features read it.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseConfigStartTest {

    @Test
    public void bundledConfigIsCopiedAtFirstStartAndAgainWhenCorrupt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof VpnApplication);
        byte[] bundled;
        // The bundled bytes are read from the assets first, so each copy can be compared byte for
        // byte.
        try (InputStream in = app.getAssets().open("mobo_config.yml")) {
            bundled = in.readAllBytes();
        }
        // BIN_DIR only points into this application's files folder after a start, which the next
        // assertion checks.
        FreshStart.run();
        File runtime = new File(AppPaths.BIN_DIR + "mobo_config.yml");
        // Canonical paths are compared, so a relative or differently written path to the same file
        // still matches.
        assertEquals(new File(app.getFilesDir(), "Melvinor/runtime/mobo_config.yml").getCanonicalPath(),
                runtime.getCanonicalPath());

        // first start: nothing in the runtime folder yet
        runtime.delete();
        // The merged file is removed as well, so nothing from an earlier start remains.
        new File(AppPaths.BIN_DIR + "mobo_config_merged.yml").delete();
        FreshStart.run();
        assertArrayEquals(bundled, Files.readAllBytes(runtime.toPath()));
        assertEquals(5, MoboConfigInstance.get().getGlobal().getMaxLogFiles());
        assertEquals("127.0.0.1", MoboConfigInstance.get().getGlobal().getManagementConsoleAddress());

        // a corrupt runtime config is replaced by the bundled one at the next start
        Files.write(runtime.toPath(), "global: [unclosed\n".getBytes(StandardCharsets.UTF_8));
        // Dated 2 s ahead, so its modification time differs from the copy written moments before,
        // even where timestamps are coarse.
        runtime.setLastModified(System.currentTimeMillis() + 2000);
        FreshStart.run();
        assertArrayEquals(bundled, Files.readAllBytes(runtime.toPath()));
        assertEquals("Generic", MoboConfigInstance.get().getDefaultApp().getName());
    }

    @Test
    public void newConfigWithAnEndedTrialExpiresTheComponentsTrial() throws Exception {
        VpnApplication app = (VpnApplication) RuntimeEnvironment.getApplication();
        FreshStart.run();
        // The same TrialManager instance is kept through both applyYaml calls, so it must follow a
        // config change without a new start.
        TrialManager trial = ((VpnComponentImpl) app.component).trialUtilsProvider.get();
        assertFalse(trial.isTrialExpired());
        String bundled = new String(Files.readAllBytes(new File(AppPaths.BIN_DIR + "mobo_config.yml").toPath()),
                StandardCharsets.UTF_8);
        try {
            // The replace needs the bundled config to contain exactly this text. If it does not,
            // the YAML is unchanged and the expiry assertion fails. The new end is one minute in
            // the past.
            MoboConfigInstance.applyYaml(bundled.replace("endAtMillis: 1893456000000",
                    "endAtMillis: " + (System.currentTimeMillis() - 60_000L)).getBytes(StandardCharsets.UTF_8));
            assertTrue(trial.isTrialExpired());
        } finally {
            // Restores the bundled config even when an assertion fails, so later tests in this JVM
            // do not start with an ended trial.
            MoboConfigInstance.applyYaml(bundled.getBytes(StandardCharsets.UTF_8));
        }
        assertFalse(trial.isTrialExpired());
    }
}

package com.velledex.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A new partner config reaches the listeners registered for config changes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigReloadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        MoboConfigInstance.reset();
    }

    @Test
    public void listenersReceiveTheNewlyLoadedConfig() throws Exception {
        String bundled = new String(Files.readAllBytes(BundledConfig.install(tmp).toPath()), StandardCharsets.UTF_8);
        final AtomicReference<MoboConfig> received = new AtomicReference<MoboConfig>();
        MoboConfigInstance.get(received::set);

        assertTrue(MoboConfigInstance.applyYaml(bundled.replace("maxLogFiles: 5", "maxLogFiles: 7")
                .getBytes(StandardCharsets.UTF_8)));
        assertEquals(7, received.get().getGlobal().getMaxLogFiles());
    }
}

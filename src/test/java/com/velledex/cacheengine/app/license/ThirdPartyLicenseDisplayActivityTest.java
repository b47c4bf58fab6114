package com.velledex.cacheengine.app.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;

import app.prefs.paths.AppPaths;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.MoboConfigParserFactoryImpl;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The third-party licence screen loads the bundled licence text and shows all of it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ThirdPartyLicenseDisplayActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        File dir = tmp.newFolder();
        AppPaths.BIN_DIR.setPath(dir.getPath());
        AppPaths.BIN_DIR.setDirectoryPath(dir.getPath() + File.separator);
        MoboConfigInstance.reset();
        MoboConfigInstance.setConfigParserFactory(new MoboConfigParserFactoryImpl());
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("mobo_config.yml")) {
            Files.copy(in, new File(dir, MoboConfigInstance.getName()).toPath());
        }
    }

    @After
    public void tearDown() {
        MoboConfigInstance.reset();
    }

    @Test
    public void showsTheBundledLicenceText() throws Exception {
        String expected;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("LICENSE-3rdParty.txt")) {
            expected = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        ThirdPartyLicenseDisplayActivity activity =
                Robolectric.buildActivity(ThirdPartyLicenseDisplayActivity.class).setup().get();
        // the text is read on a worker thread and handed to the main thread
        for (int i = 0; i < 250 && activity.loadingView.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, activity.loadingView.getVisibility());
        assertEquals(expected, activity.licenseText.getText().toString());
        assertFalse(activity.isFinishing());
    }
}

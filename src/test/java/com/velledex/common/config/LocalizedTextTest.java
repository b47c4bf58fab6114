package com.velledex.common.config;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.Locale;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Texts are looked up for the device's language. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocalizedTextTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Locale before = Locale.getDefault();

    @After
    public void tearDown() {
        Locale.setDefault(before);
        MoboConfigInstance.reset();
    }

    @Test
    public void languageWithoutCountryGetsThatLanguagesTexts() throws Exception {
        BundledConfig.install(tmp);
        Locale.setDefault(Locale.ENGLISH);

        assertEquals("KB", LocalizedTextConfig.get("kilobytes"));
        assertEquals("Medium", LocalizedTextConfig.getArray("dataSavingsLevelNames")[1].split(":")[0]);
    }
}

package app.prefs;

import com.velledex.common.config.BundledConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.di.PrefStoreFactory;
import app.di.PreferencesEditor;
import com.velledex.common.config.MoboConfigInstance;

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
 * Preferences: defaults from the config, values written and read back under their keys, and the
 * validator's rule on the optimization level.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BasePreferencesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String bundled;

    @Before
    public void setUp() throws Exception {
        bundled = new String(Files.readAllBytes(BundledConfig.install(tmp).toPath()), StandardCharsets.UTF_8);
    }

    @After
    public void tearDown() {
        MoboConfigInstance.reset();
    }

    @Test
    public void valuesAreStoredUnderTheirKeysAndDefaultsComeFromConfig() {
        PrefStore raw = new PrefStoreFactory(RuntimeEnvironment.getApplication()).getPrefStore("prefs_test");
        PrefDefaults defaults = new PrefDefaults();
        SharedPreferencesStore prefs = new SharedPreferencesStore(raw, defaults, new OptimizationLevelValidator(defaults));
        assertTrue(prefs.getBoolean(PrefKey.ENABLED));
        assertEquals("WARN", prefs.getString(PrefKey.LOG_LEVEL));

        prefs.setBoolean(PrefKey.ENABLED, false);
        prefs.setString(PrefKey.MMC_ADDRESS, "127.0.0.1");
        assertFalse(raw.getBoolean("enabled", true));

        SharedPreferencesStore reopened = new SharedPreferencesStore(raw, defaults, new OptimizationLevelValidator(defaults));
        assertFalse(reopened.getBoolean(PrefKey.ENABLED));
        assertEquals("127.0.0.1", reopened.getString(PrefKey.MMC_ADDRESS));

        // a device not capable of optimization keeps the default level
        OptimizationLevelValidator validator = new OptimizationLevelValidator(defaults);
        validator.optimizationCapable = false;
        SharedPreferencesStore limited = new SharedPreferencesStore(raw, defaults, validator);
        assertFalse(limited.setString(PrefKey.OPTIMIZATION_LEVEL, "15"));
        assertEquals(defaults.getDefault(PrefKey.OPTIMIZATION_LEVEL).getString(), limited.getString(PrefKey.OPTIMIZATION_LEVEL));
    }

    @Test
    public void editorRemovesKeysOnCommitAndApply() {
        PrefStore raw = new PrefStoreFactory(RuntimeEnvironment.getApplication()).getPrefStore("editor_test");
        raw.putString("first", "1");
        raw.putString("second", "2");
        assertTrue(new PreferencesEditor(raw).remove("first").putString("third", "3").commit());
        new PreferencesEditor(raw).remove("second").apply();
        assertFalse(raw.contains("first"));
        assertFalse(raw.contains("second"));
        assertEquals("3", raw.getString("third", null));
    }

    @Test
    public void editorClearErasesTheStoredPreferencesOnCommit() {
        PrefStore raw = new PrefStoreFactory(RuntimeEnvironment.getApplication()).getPrefStore("editor_clear_test");
        raw.putString("first", "1");
        assertTrue(new PreferencesEditor(raw).clear().putString("second", "2").commit());
        assertFalse(raw.contains("first"));
        assertEquals("2", raw.getString("second", null));
    }
}

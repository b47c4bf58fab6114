package app.prefs;

import com.velledex.common.config.BundledConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.cache.usage.ResponseHandler;
import app.di.PrefStoreFactory;
import com.velledex.common.config.MoboConfigInstance;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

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
 * Preference change events: a new config that changes a default notifies its key (PrefSession)
 * and then the config (ConfigUpdateEvent).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BasePrefChangesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String bundled;

    @Before
    public void setUp() throws Exception {
        // The bundled config is kept as text so a test can change one YAML value and apply the
        // edited copy.
        bundled = new String(Files.readAllBytes(BundledConfig.install(tmp).toPath()), StandardCharsets.UTF_8);
    }

    @After
    public void tearDown() {
        MoboConfigInstance.reset();
    }

    @Test
    public void newConfigNotifiesTheKeysWhoseDefaultChanged() throws Exception {
        PrefStore raw = new PrefStoreFactory(RuntimeEnvironment.getApplication()).getPrefStore("prefs_events");
        final List<Object> events = new ArrayList<>();
        // Posted events and completions go into one list in arrival order, so the last entry shows
        // what was sent last.
        ResponseHandler bus = new ResponseHandler() {
            @Override public void onSuccess(Object result) { }
            @Override public void onError(Object err) { }
            @Override public void onComplete(Object result) { events.add(result); }
            @Override public void post(Object event) { events.add(event); }
            @Override public void register(Object subscriber) { }
            @Override public void unregister(Object subscriber) { }
        };
        ConfigurablePreferences prefs = new ConfigurablePreferences(raw, new PrefDefaults(), bus);
        // The fallback of false makes this fail if the default is not taken from the bundled
        // config.
        assertTrue(prefs.getBoolean("show_notification_bar", false));

        // Only this one default changes. If the text were not found, replace() would leave the
        // config as it was and the asserts below would fail.
        MoboConfigInstance.applyYaml(bundled.replace("showNotificationBar: true", "showNotificationBar: false")
                .getBytes(StandardCharsets.UTF_8));
        // Reloading picks up the config applied above and posts an event for each key whose
        // default differs.
        prefs.reload(true);

        assertFalse(prefs.getBoolean("show_notification_bar", true));
        List<String> changed = new ArrayList<>();
        for (Object e : events) {
            if (e instanceof PrefSession) {
                changed.add(((PrefSession) e).namespace);
            }
        }
        // show_notification_bar is the key of GUI_NOTIFICATION_ICON_SHOW. ENABLED keeps its
        // default, so no event may name it.
        assertTrue(changed.toString(), changed.contains(PrefKey.GUI_NOTIFICATION_ICON_SHOW.key));
        assertFalse(changed.toString(), changed.contains(PrefKey.ENABLED.key));
        // The config event must come after every key event.
        assertTrue(events.get(events.size() - 1) instanceof ConfigUpdateEvent);
    }
}

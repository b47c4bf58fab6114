package app.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.di.PrefStoreFactory;
import app.di.ScanResultCache;
import app.prefs.OptimizationLevelValidator;
import app.prefs.PrefDefaults;
import app.prefs.PrefKey;
import app.prefs.SharedPreferencesStore;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** What the app does with the answer to a permission prompt, per permission. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PermissionHandlersTest {

    private Application app;
    private SharedPreferencesStore prefs;

    @Before
    public void setUp() {
        // The handlers read the global config, so an empty one is installed before any handler is
        // built. reset() removes it after each test.
        MoboConfig config = new MoboConfig();
        config.setGlobal(new GlobalConfig());
        MoboConfigInstance.setMoboConfig(config);
        app = RuntimeEnvironment.getApplication();
        PrefDefaults defaults = new PrefDefaults();
        prefs = new SharedPreferencesStore(new PrefStoreFactory(app).getPrefStore("permission_test"),
                defaults, new OptimizationLevelValidator(defaults));
    }

    @After
    public void reset() {
        MoboConfigInstance.reset();
        // ScanResultCache.INSTANCE is process-wide and the scan test switches it off. It is
        // switched back on here, or later tests would start with it disabled.
        ScanResultCache.INSTANCE.enabled = true;
    }

    /**
     * The factory chooses the handler by permission name. requestedPermission and requestId are
     * then set as a prompt would set them, and each test passes the same id to logResult so the
     * result matches the request.
     */
    private PermissionHandler handlerFor(String permission, int requestId) {
        PermissionHandler handler = new PermissionHandlerFactory().createHandler(app, prefs, permission);
        handler.requestedPermission = permission;
        handler.requestId = requestId;
        return handler;
    }

    @Test
    public void deniedLocationIsRememberedAndOpensTheAppSettings() {
        handlerFor(Manifest.permission.ACCESS_FINE_LOCATION, 4)
                .logResult(4, Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_DENIED);
        assertTrue(prefs.getBoolean(PrefKey.FINE_LOCATION_PERMISSION_DENIED));
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getData().toString());
    }

    @Test
    public void grantedLocationForgetsTheStoredAccessPointAndTellsTheService() {
        // A BSSID is stored first so the test can show that a grant clears it.
        prefs.setString(PrefKey.BSSID, "02:00:00:00:00:01");
        handlerFor(Manifest.permission.ACCESS_FINE_LOCATION, 5)
                .logResult(5, Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
        assertNull(prefs.getString(PrefKey.BSSID));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast is checked. Earlier broadcasts from the same handler are
        // ignored.
        assertEquals(509, sent.get(sent.size() - 1).getIntExtra("command", -1));
        assertFalse(prefs.getBoolean(PrefKey.FINE_LOCATION_PERMISSION_DENIED));
    }

    @Test
    public void scanPermissionSwitchesTheScanCacheAndTellsTheService() {
        // This name is no Manifest constant. The factory still has to map it to the scan handler,
        // and a denial there acts on the scan cache.
        handlerFor("android.net.wifi.WifiManager.getScanResults", 6)
                .logResult(6, "android.net.wifi.WifiManager.getScanResults", PackageManager.PERMISSION_DENIED);
        assertFalse(ScanResultCache.INSTANCE.enabled);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent command = sent.get(sent.size() - 1);
        assertEquals("com.velledex.cacheengine.ACTION_COMMAND", command.getAction());
        assertEquals(16, command.getIntExtra("command", -1));
        assertEquals(0, command.getIntExtra("int", -1));
    }
}

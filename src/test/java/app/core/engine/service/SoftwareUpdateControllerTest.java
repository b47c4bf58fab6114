package app.core.engine.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.velledex.cacheengine.manager.SoftwareUpdateCheckIntentService;
import com.velledex.cacheengine.manager.SoftwareUpdateManager;
import com.velledex.cacheengine.vpn.VpnApplication;

import app.core.engine.component.VpnComponentImpl;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;

/** The software update controller, as the update alarm's receiver and the client manager drive it. */
@RunWith(RobolectricTestRunner.class)
public class SoftwareUpdateControllerTest {

    @Test
    public void firstScheduleStartsTheDueUpdateCheckOnce() {
        Application app = RuntimeEnvironment.getApplication();
        PreferencesApi prefs = ((VpnComponentImpl) ((VpnApplication) app).component).moboSharedPrefsProvider.get();
        // Each call takes one started service off the queue. The empty loop drains it, so the
        // check after the boot broadcast sees only what the receiver started.
        while (shadowOf(app).getNextStartedService() != null) {
            // services the application's start may have started are not this test's
        }

        // boot: the receiver schedules its alarm the first time and starts all tasks
        new SoftwareUpdateManager().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The first service started after boot must be the update check.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(SoftwareUpdateCheckIntentService.class.getName(), started.getComponent().getClassName());
        // Both next-check times now lie in the future, and that is what keeps the startUpdateTask
        // call below from starting another check.
        assertTrue(prefs.getLong(PrefKey.SOFTWAREUPDATECHECK_TIME) > System.currentTimeMillis());
        assertTrue(prefs.getLong(PrefKey.STATUSCHECK_TIME) > System.currentTimeMillis());

        // not due again until the interval has passed
        ((VpnComponentImpl) ((VpnApplication) app).component).softwareUpdateControllerProvider.get().startUpdateTask();
        // Nothing is due, so no service is queued.
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void reenableClearsTheExcessiveRestartDisable() {
        VpnApplication app = (VpnApplication) RuntimeEnvironment.getApplication();
        PreferencesApi prefs = ((VpnComponentImpl) app.component).moboSharedPrefsProvider.get();
        // A raised flag and one recorded time give reenable() something to clear.
        prefs.setBoolean(PrefKey.DISABLED_EXCESSIVE_RESTARTS, true);
        HashSet<String> times = new HashSet<>();
        times.add("1");
        prefs.setStringSet(PrefKey.UNEXPECTED_INITIALIZATION_TIMES, times);

        ((VpnComponentImpl) app.component).softwareUpdateControllerImplProvider.get().reenable();

        assertFalse(prefs.getBoolean(PrefKey.DISABLED_EXCESSIVE_RESTARTS));
        // reenable() empties the recorded times as well as lowering the flag.
        assertTrue(prefs.getStringSet(PrefKey.UNEXPECTED_INITIALIZATION_TIMES).isEmpty());
    }
}

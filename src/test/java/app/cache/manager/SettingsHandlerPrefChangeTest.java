package app.cache.manager;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.cache.forwarding.CacheRequestRouter;
import app.di.ValueHolder;
import app.core.engine.component.VpnComponentImpl;
import app.prefs.CacheMode2;
import app.prefs.PrefKey;

import com.velledex.cacheengine.manager.ServiceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The cache manager's settings handler as the app runs it: the application builds the component,
 * the command receiver's injection registers the settings handler (ProxyServiceController) on the
 * event bus, a preference written through the app's preferences reaches it there, and the proxy's
 * router takes the new debug mode.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsHandlerPrefChangeTest {

    @After
    public void tearDown() {
        // debugMode is static, so it is put back to NORMAL to keep later tests in the same JVM
        // from starting in pass-through.
        CacheRequestRouter.debugMode = CacheMode2.NORMAL;
    }

    @Test
    public void debugModePreferenceSwitchesTheRouterToPassThrough() {
        Application app = RuntimeEnvironment.getApplication();
        VpnComponentImpl component = (VpnComponentImpl) ((ValueHolder) app).getComponent();

        // the app's command receiver (VpnServiceManager, from the manifest) is injected on its first command
        app.sendBroadcast(new Intent(ServiceManager.ACTION_COMMAND).setPackage(app.getPackageName()));
        // Running the main looper delivers the broadcast, so the receiver is injected before the
        // preference write below.
        shadowOf(Looper.getMainLooper()).idle();

        // The string "1" is the value that must switch the router to PASSTHROUGH_ONLY.
        component.moboSharedPrefs().setString(PrefKey.DEBUG_MODE, "1");

        assertEquals(CacheMode2.PASSTHROUGH_ONLY, CacheRequestRouter.debugMode);
    }
}

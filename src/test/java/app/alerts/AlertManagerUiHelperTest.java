package app.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.cache.manager.ProxyControlBase;
import app.core.helper.UiHelperImpl_Factory;
import app.di.NetworkStatusFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The UI helper as the component hands it out: a notification reaches the system and is cleared. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlertManagerUiHelperTest {

    @Before
    public void config() {
        // MoboConfigInstance is process-wide; a minimal config is installed before each test and
        // reset after it, so no test sees another's config.
        MoboConfig config = new MoboConfig();
        config.setGlobal(new GlobalConfig());
        MoboConfigInstance.setMoboConfig(config);
    }

    @After
    public void reset() {
        MoboConfigInstance.reset();
    }

    @Test
    public void notificationShownThroughUiHelperIsPostedAndCleared() {
        final Context context = RuntimeEnvironment.getApplication();
        // Built through the same factories the component uses; every provider except the context
        // yields null.
        ProxyControlBase uiHelper = new NetworkStatusFactory(null,
                new UiHelperImpl_Factory(() -> context, () -> null, () -> null)).get();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        uiHelper.showNotification(10, "No connectivity", "VPN disabled", true, true);
        // The main looper is idled so anything posted by showNotification has run before the read.
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = shadowOf(manager).getNotification(10);
        assertEquals("No connectivity", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Masking checks only the auto-cancel bit, whatever other flags are set.
        assertEquals(Notification.FLAG_AUTO_CANCEL, shown.flags & Notification.FLAG_AUTO_CANCEL);

        uiHelper.clearNotification(10);
        // Clearing is idled the same way; otherwise the notification could still read as present.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(manager).getNotification(10));
    }
}

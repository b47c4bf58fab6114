package app.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.Toast;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Toasts from any thread and the app's notifications, posted and cleared. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlertManagerTest {

    @Test
    public void toastFromBackgroundThreadShowsOnMainThread() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        Thread worker = new Thread(() -> AlertManager.showToast(context, "Report sent", Toast.LENGTH_LONG));
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Report sent", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationOnDefaultChannelIsActiveUntilCancelled() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(2231, AlertManager.getDefaultNotificationBuilder(context)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle("Unsecured Wi-Fi")
                .build());
        assertNotNull(manager.getNotificationChannel(AlertManager.DEFAULT_CHANNEL_ID));
        assertTrue(AlertManager.isNotificationActive(context, 2231));
        assertFalse(AlertManager.isNotificationActive(context, 3));

        new NotificationCancelTask(context, 2231).run();
        assertFalse(AlertManager.isNotificationActive(context, 2231));
    }

    @Test
    public void eachNotificationKeepsItsOwnTapIntent() {
        Context context = RuntimeEnvironment.getApplication();
        MoboConfig config = new MoboConfig();
        config.setGlobal(new GlobalConfig());
        MoboConfigInstance.setMoboConfig(config);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        new NotificationTask(context, 11, "First", null, android.R.drawable.stat_notify_error, 0, false, null).run();
        new NotificationTask(context, 12, "Second", null, android.R.drawable.stat_notify_error, 0, false, null).run();
        assertFalse(shadowOf(shadowOf(manager).getNotification(11).contentIntent).isCanceled());
        MoboConfigInstance.reset();
    }
}

package com.velledex.cacheengine.app.wifisecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.common.config.LocalizedTextConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The secure-Wi-Fi-down notice (opened from the notification with id 3): it warns, and either
 * choice clears the pause and the notification and closes the notice.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureWifiDownNotificationActivityTest {

    @Test
    public void proceedClearsThePauseAndTheNotification() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 3 is posted first so that its removal by the notice can be observed.
        manager.notify(3, new Notification.Builder(context, "default").setSmallIcon(android.R.drawable.stat_notify_error).build());
        // Set beforehand so the notice's clearing of the static flag is observable.
        ServiceManager.proxyPaused = true;

        ActivityController<SecureWifiDownNotificationActivity> controller = Robolectric.buildActivity(
                SecureWifiDownNotificationActivity.class, new Intent(context, SecureWifiDownNotificationActivity.class)).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView title = dialog.findViewById(app.core.res.R.id.dialog_title_text);
        // Dialog texts come from the customizable strings config, so the expectations are read
        // from the same source.
        assertEquals(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.warning.name()), title.getText().toString());
        Button proceed = dialog.findViewById(app.core.res.R.id.button1);
        assertEquals(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.proceed.name()), proceed.getText().toString());

        proceed.performClick();
        // The click's effects are posted to the main looper, and idling runs them before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(ServiceManager.proxyPaused);
        // A size of 0 means no notification at all is left, not only id 3.
        assertEquals(0, shadowOf(manager).size());
        assertTrue(controller.get().isFinishing());
    }
}

package com.velledex.cacheengine.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.velledex.cacheengine.manager.ServiceManagerIntentService;
import com.velledex.common.config.MoboConfigInstance;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.prefs.PrefKey;
import server.standin.LoopbackServer;

/**
 * Push messages, delivered the way the messaging stand-in delivers them to the manifest's service
 * under the real application: a task list's problem-report task (SEND_PR) posts its text and the
 * zip of logs to the report server of the bundled config (a loopback server on its port), its
 * notification task is shown by the UI helper, and a new token goes out as command 505, which
 * the service manager hands to its intent service.
 */
@RunWith(RobolectricTestRunner.class)
public class MelvinorFirebaseMessagingServiceTest {

    @Test
    public void taskListReportAndNotificationAndNewTokenReachTheirTargets() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String posted = runTaskList("[{\"SEND_PR\": {\"description\": \"Push report\"}}, {\"DISPLAY_NOTIFICATION\": "
                + "{\"title\": \"Data plan\", \"description\": \"You saved 2 GB this month\", \"flagsAndroid\": 16, \"playSound\": false}}]");
        assertTrue(posted, posted.contains("Push report") && posted.contains("filename=\"errorzip.zip\""));

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getNotification(562319);
        assertNotNull(shown);
        assertEquals("Data plan", shadowOf(shown).getContentTitle().toString());
        assertEquals("You saved 2 GB this month", shadowOf(shown).getContentText().toString());

        Intent token = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
                .putExtra(FirebaseMessagingService.EXTRA_TOKEN, "tok-1");
        Robolectric.buildService(MelvinorFirebaseMessagingService.class, token).create().startCommand(0, 2);
        Intent command = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (sent.getIntExtra("command", 0) == 505) {
                command = sent;
            }
        }
        assertNotNull(command);
        assertEquals("tok-1", command.getStringExtra("fcm_token"));

        // the manifest's service manager hands the token to its intent service, which stores it
        // (and sends it to the console once the console address is set)
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started != null && (started.getComponent() == null
                || !ServiceManagerIntentService.class.getName().equals(started.getComponent().getClassName())));
        assertNotNull(started);
        ServiceManagerIntentService tokenService = Robolectric.buildService(ServiceManagerIntentService.class, started)
                .create().startCommand(0, 1).get();
        for (int i = 0; i < 50 && !"tok-1".equals(tokenService.preferences.getString(PrefKey.FCM_TOKEN)); i++) {
            Thread.sleep(100);
        }
        assertEquals("tok-1", tokenService.preferences.getString(PrefKey.FCM_TOKEN));
    }

    @Test
    public void reportTaskWithoutDescriptionStillSendsAndLaterTasksRun() throws Exception {
        String posted = runTaskList("[{\"SEND_PR\": {}}, {\"DISPLAY_NOTIFICATION\": "
                + "{\"title\": \"Data plan\", \"description\": \"You saved 2 GB this month\"}}]");
        assertTrue(posted, posted.contains("filename=\"errorzip.zip\""));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(562319));
    }

    /** Delivers the push message's task list to the service; gives the problem report it posted. */
    private static String runTaskList(String taskList) throws Exception {
        AtomicReference<String> report = new AtomicReference<>();
        try (LoopbackServer server = new LoopbackServer(MoboConfigInstance.get().getGlobal().getProblemReportServerPort(), 30_000)) {
            server.handle("/report", exchange -> {
                report.set(new String(LoopbackServer.readBody(exchange), StandardCharsets.UTF_8));
                LoopbackServer.respond(exchange, 200, "text/plain", new byte[0]);
            });
            Intent message = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("TASK_LIST", taskList);
            Robolectric.buildService(MelvinorFirebaseMessagingService.class, message).create().startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return String.valueOf(report.get());
    }
}

package com.velledex.cacheengine.manager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Wi-Fi session listener (the manifest's intent service, injected by the component) waits for
 * the device to leave Wi-Fi, then sends the intent it was given and stops waiting.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiSessionListenerIntentServiceTest {

    @Test
    public void leavingWifiSendsTheActionIntentAndEndsTheWait() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final WifiSessionListenerIntentService service = Robolectric.buildService(WifiSessionListenerIntentService.class).create().get();
        final Intent start = new Intent(app, WifiSessionListenerIntentService.class)
                .putExtra("EXTRA_ACTION_INTENT", new Intent("com.velledex.test.WIFI_SESSION_ENDED"));
        // onHandleIntent blocks until the device leaves Wi-Fi, so it runs on its own thread while
        // the test sends the broadcast.
        Thread worker = new Thread(() -> service.onHandleIntent(start));
        worker.start();
        // Waits at most 50 × 50 ms = 2.5 s for the service to take the action intent, so the
        // broadcast is not sent before the service is listening.
        for (int i = 0; i < 50 && service.actionIntent == null; i++) {
            Thread.sleep(50);
        }

        // the device is on mobile data (Robolectric's default network)
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The service's connectivity receiver runs on the main looper; idling it releases the
        // waiting worker.
        shadowOf(Looper.getMainLooper()).idle();
        // A bounded join: if the wait never ends, the worker stays alive and the next assertion
        // fails instead of hanging the run.
        worker.join(5000);

        assertFalse(worker.isAlive());
        boolean sent = false;
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            sent |= "com.velledex.test.WIFI_SESSION_ENDED".equals(broadcast.getAction());
        }
        assertTrue(sent);
    }
}

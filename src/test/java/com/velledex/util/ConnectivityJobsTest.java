package com.velledex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.firebase.jobdispatcher.JobParameters;
import com.velledex.cacheengine.vpn.VpnCacheService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The connectivity jobs under the real application: the manifest's poller re-registers its network
 * callback on a connectivity change; the connectivity job keeps a Wi-Fi network callback
 * registered while it runs; the start job starts the client's service and
 * finishes once the service is up.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void connectivityJobWatchesWifi() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        int before = shadowOf(connectivity).getNetworkCallbacks().size();
        ConnectivityJob job = Robolectric.buildService(ConnectivityJob.class).create().get();

        assertTrue(job.onStartJob((JobParameters) null));
        assertEquals(before + 1, shadowOf(connectivity).getNetworkCallbacks().size());
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().contains(job.networkCallback));
    }

    @Test
    public void stoppedConnectivityJobReleasesItsWifiCallbackAndTakesANewOneOnRestart() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        ConnectivityJob job = Robolectric.buildService(ConnectivityJob.class).create().get();
        job.onStartJob((JobParameters) null);
        ConnectivityManager.NetworkCallback first = job.networkCallback;

        assertFalse(job.onStopJob((JobParameters) null));
        assertFalse(shadowOf(connectivity).getNetworkCallbacks().contains(first));

        job.onStartJob((JobParameters) null);
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().contains(job.networkCallback));
    }

    @Test
    public void connectivityChangeReRegistersThePollersNetworkCallback() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        ConnectivityPoller.registered = false;
        shadowOf(connectivity).getNetworkCallbackPendingIntents().clear();

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ConnectivityPoller.registered);
        boolean toPoller = false;
        for (PendingIntent callback : shadowOf(connectivity).getNetworkCallbackPendingIntents()) {
            Intent target = shadowOf(callback).getSavedIntent();
            toPoller |= target.getComponent() != null
                    && ConnectivityPoller.class.getName().equals(target.getComponent().getClassName());
        }
        assertTrue(toPoller);
    }

    @Test
    public void startJobStartsTheServiceAndFinishesWhenItIsUp() throws Exception {
        StartServiceJob job = Robolectric.buildService(StartServiceJob.class).create().get();
        assertTrue(job.onStartJob((android.app.job.JobParameters) null));

        Intent started = null;
        for (int i = 0; i < 50 && started == null; i++) {
            Thread.sleep(100);
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                if (next.getComponent() != null && VpnCacheService.class.getName().equals(next.getComponent().getClassName())) {
                    started = next;
                }
            }
        }
        assertNotNull(started);
        Robolectric.buildService(VpnCacheService.class, started).create();
        for (int i = 0; i < 50 && !shadowOf(job).getIsJobFinished(); i++) {
            Thread.sleep(100);
        }
        assertTrue(shadowOf(job).getIsJobFinished());
    }
}

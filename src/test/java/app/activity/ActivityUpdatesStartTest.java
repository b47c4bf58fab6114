package app.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.velledex.cacheengine.vpn.FreshStart;

import app.core.engine.component.VpnComponentImpl;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Activity updates as the component hands them to the connection monitor: injected with the app's
 * settings; updates are asked for only once Play services is connected, the user's setting (or the
 * config) wants them and the recognition permission is granted.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityUpdatesStartTest {

    @Test
    public void updatesAreRefusedUntilConnectedWantedAndPermitted() throws Exception {
        // FreshStart gives the app's own wiring, so the providers return the instances the app
        // uses.
        VpnComponentImpl component = (VpnComponentImpl) FreshStart.run().component;
        Application app = RuntimeEnvironment.getApplication();

        ActivityUpdates updates = component.connectionMonitorProvider.get();
        PreferencesApi settings = component.moboSharedPrefsProvider.get();
        // Same instance, so settings changed below are the ones updates reads.
        assertSame(settings, updates.settings);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };
        // Runs the tasks posted during start-up before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // Saved because settings is the app's shared store; finally restores it.
        boolean shown = settings.getBoolean(PrefKey.DISPLAY_USER_ACTIVITY);
        try {
            settings.setBoolean(PrefKey.DISPLAY_USER_ACTIVITY, true);
            // the host has no Play services: the client never connects
            assertFalse(updates.enableUpdates(app, receiver, 10000L));

            // Marks the client connected without Play services, so the later refusals come from
            // the setting and the permission.
            updates.onConnected(null);
            settings.setBoolean(PrefKey.DISPLAY_USER_ACTIVITY, false);
            // neither the user's setting nor the bundled config (enableActivityDetection) wants them
            assertFalse(updates.enableUpdates(app, receiver, 10000L));
            settings.setBoolean(PrefKey.DISPLAY_USER_ACTIVITY, true);
            // the recognition permission is not granted
            assertFalse(updates.enableUpdates(app, receiver, 10000L));
            // None of the refused calls registered a receiver intent.
            assertTrue(updates.receiverIntents.isEmpty());
        } finally {
            // Drops the connection again so later tests start unconnected.
            updates.onConnectionSuspended(0);
            settings.setBoolean(PrefKey.DISPLAY_USER_ACTIVITY, shown);
        }
    }
}

package app.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velledex.cacheengine.app.connectionmonitor.ConnectionMonitorActivity;
import com.velledex.cacheengine.vpn.FreshStart;

import app.dimens.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The connection monitor screen (the manifest's, injected by the app's component) registers the
 * Wi-Fi signal receiver while shown; the system's Wi-Fi broadcasts update its signal views.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiSignalReceiverTest {

    @Test
    public void wifiBroadcastsReachTheMonitorScreenWhileItIsShown() throws Exception {
        FreshStart.run();
        ActivityController<ConnectionMonitorActivity> controller =
                Robolectric.buildActivity(ConnectionMonitorActivity.class).setup();
        ConnectionMonitorActivity activity = controller.get();
        // A non-null tracker shows the app's component injected the screen before the broadcasts
        // are sent.
        assertNotNull(activity.connectionTracker);
        TextView level = activity.findViewById(ViewIds.wifi_signal_level_name);
        ProgressBar bar = activity.findViewById(ViewIds.wifi_signal_level_progressBar);
        try {
            // Broadcasts are delivered only when the main looper idles, so each check follows
            // idle().
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -60));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("-60 dBm", level.getText().toString());
            // A reading of -60 dBm is shown as that text and as progress 84.
            assertEquals(84, bar.getProgress());

            // Wi-Fi switched on or off: the old reading is cleared
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("", level.getText().toString());
            assertEquals(0, bar.getProgress());
        } finally {
            // Pausing is what unregisters the receiver. It sits in finally so it runs even when a
            // check above fails.
            controller.pause();
        }
        // unregistered when the screen goes away
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -60));
        shadowOf(Looper.getMainLooper()).idle();
        // The text stays as cleared, so the -60 reading sent after pausing was not delivered.
        assertEquals("", level.getText().toString());
    }
}

package com.velledex.cacheengine.app.connectionmonitor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.dimens.ViewIds;

/**
 * The connection monitor (opened from the feature screens' menu): while shown it follows the Wi-Fi
 * signal broadcasts, showing the level in dBm and on its bar, and stops when paused.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionMonitorActivityTest {

    @Test
    public void showsTheWifiSignalWhileShown() {
        ActivityController<ConnectionMonitorActivity> controller = Robolectric.buildActivity(ConnectionMonitorActivity.class).setup();
        ConnectionMonitorActivity monitor = controller.get();

        // The broadcast is delivered through the main looper, so the views show -69 only after it
        // has been idled.
        monitor.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -69));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("-69 dBm", ((TextView) monitor.findViewById(ViewIds.wifi_signal_level_name)).getText().toString());
        // 59 is the bar position the screen gives -69 dBm; changing how a level maps onto the bar
        // changes this number.
        assertEquals(59, ((ProgressBar) monitor.findViewById(ViewIds.wifi_signal_level_progressBar)).getProgress());

        // Once paused, the screen must not take the -50 broadcast, so the label still reads -69
        // dBm from before.
        controller.pause();
        monitor.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -50));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("-69 dBm", ((TextView) monitor.findViewById(ViewIds.wifi_signal_level_name)).getText().toString());
    }
}

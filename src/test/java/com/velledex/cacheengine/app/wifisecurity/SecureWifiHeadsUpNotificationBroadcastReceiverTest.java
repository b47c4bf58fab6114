package com.velledex.cacheengine.app.wifisecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.velledex.cacheengine.vpn.VpnApplication;
import com.velledex.cacheengine.wifisecurity.BaseSecureWifiHeadsUpNotificationBroadcastReceiver.SecureWifiAction;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.cache.usage.AgentSettingsStore;
import app.di.AppContextHolder;
import app.di.AppSubcomponent;

/**
 * The secure-Wi-Fi heads-up's button broadcast, delivered to the manifest's receiver: "secure this
 * network automatically" stores the network as auto-secured and clears the heads-up (id 2231).
 */
@RunWith(RobolectricTestRunner.class)
public class SecureWifiHeadsUpNotificationBroadcastReceiverTest {

    @Test
    public void addToAutoSecureStoresTheNetworkAndClearsTheHeadsUp() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The heads-up is posted on its own high-importance channel before the broadcast, so the
        // test can see it cleared.
        manager.createNotificationChannel(new NotificationChannel("headsup", "headsup", NotificationManager.IMPORTANCE_HIGH));
        manager.notify(2231, new Notification.Builder(app, "headsup").setSmallIcon(android.R.drawable.stat_sys_warning).build());

        ArrayList<SecureWifiAction> actions = new ArrayList<>();
        actions.add(SecureWifiAction.ADD_TO_AUTO_SECURE);
        // The actions go as an ArrayList extra, as the heads-up button sends them, and the
        // package-scoped action reaches the manifest's receiver.
        app.sendBroadcast(new Intent("com.velledex.cacheengine.SECURE_WIFI_HEADSUP_NOTIFICATION_ACTION")
                .setPackage(app.getPackageName())
                .putExtra("heads_up_notification_intent_extra_action", actions)
                .putExtra("heads_up_notification_intent_extra_ssid", "CafeNet")
                .putExtra("heads_up_notification_intent_extra_connection_subtype", "SECURED"));
        // Delivery runs on the main looper. Without idling, nothing is stored yet.
        shadowOf(Looper.getMainLooper()).idle();

        AgentSettingsStore ssids = ((AppSubcomponent) AppContextHolder.INSTANCE.awaitContext(app).getComponent()).getAgentSettingsStore();
        assertTrue(ssids.matches("CafeNet", "SECURED"));
        // A second name checks that the match is per network and not a blanket yes.
        assertFalse(ssids.matches("OtherNet", "SECURED"));
        assertEquals(0, shadowOf(manager).size());
    }
}

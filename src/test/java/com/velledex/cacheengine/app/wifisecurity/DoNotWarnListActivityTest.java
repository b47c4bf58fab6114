package com.velledex.cacheengine.app.wifisecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.velledex.cacheengine.R;
import com.velledex.cacheengine.wifisecurity.BaseSecureWifiHeadsUpNotificationBroadcastReceiver.SecureWifiAction;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.cache.usage.AgentSettingsStore;
import app.di.AppContextHolder;
import app.di.AppSubcomponent;

/**
 * The do-not-warn list (opened from the secure Wi-Fi settings): a network put on it by the heads-up's
 * "don't warn" button is listed, and "forget" takes it off the list and out of the store.
 */
@RunWith(RobolectricTestRunner.class)
public class DoNotWarnListActivityTest {

    @Test
    public void listedNetworkIsForgotten() {
        Application app = RuntimeEnvironment.getApplication();
        DoNotWarnListActivity activity = answerHeadsUpAndOpenList(SecureWifiAction.ADD_DO_NOT_WARN);
        assertEquals(1, activity.adapter.getCount());
        assertEquals("CafeNet", activity.adapter.getItem(0));

        activity.listView.performItemClick(null, 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.remove_from_do_not_warn_dialog_forget_button).performClick();

        assertEquals(0, activity.adapter.getCount());
        assertFalse(dialog.isShowing());
        AgentSettingsStore ssids = ((AppSubcomponent) AppContextHolder.INSTANCE.awaitContext(app).getComponent()).getAgentSettingsStore();
        assertFalse(ssids.getKeys().contains("CafeNet"));
    }

    @Test
    public void networkProceededOnceIsNotListed() {
        assertEquals(0, answerHeadsUpAndOpenList(SecureWifiAction.PROCEED_WITHOUT).adapter.getCount());
    }

    /** Answers the heads-up for the open network CafeNet with the action, then opens the list. */
    private static DoNotWarnListActivity answerHeadsUpAndOpenList(SecureWifiAction action) {
        Application app = RuntimeEnvironment.getApplication();
        ArrayList<SecureWifiAction> actions = new ArrayList<>();
        actions.add(action);
        app.sendBroadcast(new Intent("com.velledex.cacheengine.SECURE_WIFI_HEADSUP_NOTIFICATION_ACTION")
                .setPackage(app.getPackageName())
                .putExtra("heads_up_notification_intent_extra_action", actions)
                .putExtra("heads_up_notification_intent_extra_ssid", "CafeNet")
                .putExtra("heads_up_notification_intent_extra_connection_subtype", "NON-SECURED"));
        shadowOf(Looper.getMainLooper()).idle();
        return Robolectric.buildActivity(DoNotWarnListActivity.class,
                new Intent(app, DoNotWarnListActivity.class)).setup().get();
    }
}

package com.velledex.cacheengine.app.wifisecurity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;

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
import app.dimens.ViewIds;

/**
 * The unsecured-network prompt, opened with the extras the secure Wi-Fi service gives it: "proceed
 * without" with "don't warn me" ticked puts the network on the do-not-warn list and closes the prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class UnsecuredWifiNetworkActivityTest {

    @Test
    public void declineWithDoNotWarnListsTheNetwork() {
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted before the activity is built, so the test runs
        // with them present.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Intent intent = new Intent(app, UnsecuredWifiNetworkActivity.class)
                .putExtra("mobo_licenses", new ArrayList<>())
                .putExtra("ssid", "CafeNet");
        UnsecuredWifiNetworkActivity activity = Robolectric.buildActivity(UnsecuredWifiNetworkActivity.class, intent).setup().get();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((CheckBox) dialog.findViewById(ViewIds.add_security_dialog_checkbox)).setChecked(true);
        dialog.findViewById(ViewIds.add_security_dialog_decline_button).performClick();

        AgentSettingsStore ssids = ((AppSubcomponent) AppContextHolder.INSTANCE.awaitContext(app).getComponent()).getAgentSettingsStore();
        // The network has to land in the store, not only in the prompt's state.
        assertTrue(ssids.getKeys().contains("CafeNet"));
        assertTrue(activity.isFinishing());
    }
}

package com.velledex.cacheengine.app.main.settings.feature;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import com.velledex.common.config.FeatureUIConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.dimens.ViewIds;
import app.prefs.FeatureType;
import app.settings.feature2.FeatureSettingsFragment;

/**
 * A feature's settings screen, as the main screen's settings action opens it
 * (FeatureSettingsActivity.createIntent): its switch row names the feature and shows whether the
 * feature is on, and tapping the row switches the feature (turning off asks first).
 */
@RunWith(RobolectricTestRunner.class)
public class FeatureSettingsActivityTest {

    /**
     * Opens the feature's settings as the main screen does, checks the row's name, switch and
     * On/Off label against the feature's current state, then taps the row and checks the state
     * flipped both in the settings and on the switch.
     */
    private static void switchRowShowsAndToggles(FeatureType feature) {
        FeatureSettingsActivity activity = Robolectric.buildActivity(FeatureSettingsActivity.class,
                FeatureSettingsActivity.createIntent(RuntimeEnvironment.getApplication(), feature)).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        FeatureSettingsFragment settings = (FeatureSettingsFragment) activity.getFragmentManager().findFragmentById(ViewIds.container);
        CustomFeatureSwitchPreference row = (CustomFeatureSwitchPreference) settings.findPreference("pref_feature_enabled");

        boolean before = settings.isFeatureEnabled();
        assertEquals(FeatureUIConfig.getFeatureDisplayName(feature), row.nameView.getText().toString());
        assertEquals(before, row.switchView.isChecked());
        assertEquals(before ? "On" : "Off", row.statusView.getText().toString());

        ((android.view.View) row.switchView.getParent().getParent()).performClick();
        // The tap above goes to the switch's grandparent, the whole row, not the switch itself.
        // Turning a feature off asks first, so only then is the dialog confirmed.
        if (before) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // The new state reaches the settings and the switch only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(!before, settings.isFeatureEnabled());
        assertEquals(!before, row.switchView.isChecked());
    }

    /**
     * One test per feature, so a failure names the feature whose row broke.
     */
    @Test
    public void dataSaverSettingsSwitchOptimisation() {
        switchRowShowsAndToggles(FeatureType.OPTIMIZE);
    }

    @Test
    public void bondingSettingsSwitchBonding() {
        switchRowShowsAndToggles(FeatureType.BONDING);
    }

    @Test
    public void safeWebSettingsSwitchBlocking() {
        switchRowShowsAndToggles(FeatureType.SAFEWEB);
    }

    @Test
    public void secureWifiSettingsSwitchWifiPrivacy() {
        switchRowShowsAndToggles(FeatureType.SECUREWIFI);
    }
}

package com.velledex.cacheengine.app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.velledex.cacheengine.app.main.more.DevOptionsActivity;
import com.velledex.cacheengine.app.main.more.MoreActivity;
import com.velledex.cacheengine.app.main.settings.SettingsActivity;
import com.velledex.cacheengine.app.main.settings.feature.FeatureSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.dimens.ViewIds;
import app.prefs.FeatureType;
import app.settings.feature.FeatureViewHolder;

/**
 * The settings screens: the settings list shows each feature's state on its switch, the switch
 * turns the feature on and the row's settings icon opens that feature's settings; the more screen
 * and the developer options screen open with their entries.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    @Test
    public void settingsListShowsAndSwitchesTheFeatures() {
        // visible() shows the window so the list is attached before its rows are built and
        // clicked.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = settings.listView;
        SettingsActivity.SettingsListAdapter adapter = (SettingsActivity.SettingsListAdapter) list.getAdapter();

        int bondRow = -1;
        // The bonding row is found by its item, not a fixed position, so reordering the features
        // does not break the test; if it were listed twice, the last row would be used.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == FeatureType.BONDING) {
                bondRow = i;
            }
        }
        assertTrue("bonding row", bondRow >= 0);
        // With no view to recycle, getView builds a fresh row; its tag is the holder with the
        // switch and the settings icon.
        FeatureViewHolder bond = (FeatureViewHolder) adapter.getView(bondRow, null, list).getTag();
        boolean before = settings.featureToggler.isLoadBalancingActive();
        assertEquals(before, bond.enableSwitch.isChecked());

        // Only an off feature is switched, so the test never turns bonding off; a run that starts
        // with it on checks only the state shown.
        if (!before) {
            bond.enableSwitch.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(settings.featureToggler.isLoadBalancingActive());
        }

        bond.settingsIcon.performClick();
        // The settings icon must start the feature settings screen with the feature's enum name as
        // extraFeatureId.
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(FeatureSettingsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(FeatureType.BONDING.name(), next.getStringExtra("extraFeatureId"));
    }

    @Test
    public void moreAndDeveloperOptionsShowTheirEntries() {
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment moreList = (PreferenceFragment) more.getFragmentManager().findFragmentById(ViewIds.container);
        // Each screen is checked by the presence of one key entry in its list.
        assertNotNull(moreList.findPreference("pref_licenses"));

        DevOptionsActivity dev = Robolectric.buildActivity(DevOptionsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment devList = (PreferenceFragment) dev.getFragmentManager().findFragmentById(ViewIds.container);
        assertNotNull(devList.findPreference("pref_unlock_dev"));
    }
}

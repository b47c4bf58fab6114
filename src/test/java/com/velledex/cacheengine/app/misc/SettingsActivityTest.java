package com.velledex.cacheengine.app.misc;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceFragment;

import com.velledex.cacheengine.vpn.VpnApplication;
import com.velledex.cacheengine.vpn.VpnSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The settings screen as the main screens open it (VpnSettingsActivity from the manifest, under the
 * app's own start): it hosts the settings fragment with the app's preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void settingsScreenShowsItsPreferenceFragment() {
        Application app = RuntimeEnvironment.getApplication();
        // The rest of the test relies on the manifest's application being the one started, because
        // the screen is built under it.
        assertTrue(app instanceof VpnApplication);

        VpnSettingsActivity activity = Robolectric.buildActivity(VpnSettingsActivity.class,
                new Intent(app, VpnSettingsActivity.class)).setup().get();

        assertNotNull(activity.uiHelper);
        // The fragment is found by its tag, so renaming "settingsfragment1" in the activity breaks
        // this lookup.
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("settingsfragment1");
        assertNotNull(fragment);
        assertTrue(fragment.isAdded());
        // One known key shows the preferences were inflated, not merely that an empty fragment was
        // added.
        assertNotNull(fragment.findPreference("show_notification_bar"));
    }
}

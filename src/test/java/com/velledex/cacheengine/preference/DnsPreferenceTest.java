package com.velledex.cacheengine.preference;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import app.core.engine.component.VpnComponentImpl;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;

import com.velledex.cacheengine.vpn.FreshStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The safe DNS dialog under the app's bundled config, whose one provider is keyed "1" and shown as
 * "Safe DNS": it opens on the level the app stores and keeps that level on OK.
 */
@RunWith(RobolectricTestRunner.class)
public class DnsPreferenceTest {

    public static class Screen extends PreferenceActivity {
    }

    @Test
    public void providerShownByItsDisplayNameIsStoredByItsKey() throws Exception {
        PreferencesApi settings = ((VpnComponentImpl) FreshStart.run().component).moboSharedPrefsProvider.get();
        settings.setBoolean(PrefKey.DNS_USE_SAFE_DNS, true);
        settings.setString(PrefKey.DNS_SAFE_DNS_LEVEL, "1");
        PreferenceActivity activity = Robolectric.buildActivity(Screen.class).setup().get();
        PreferenceScreen screen = activity.getPreferenceManager().createPreferenceScreen(activity);
        DnsPreference preference = new DnsPreference(activity);
        screen.addPreference(preference);

        preference.showDialog(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Safe DNS", preference.dnsSpinner.getSelectedItem());
        ((AlertDialog) preference.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertEquals("1", settings.getString(PrefKey.DNS_SAFE_DNS_LEVEL));
    }
}

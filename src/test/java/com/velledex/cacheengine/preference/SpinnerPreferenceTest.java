package com.velledex.cacheengine.preference;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The number picker preference: it opens on the stored number, and only OK stores a new one. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SpinnerPreferenceTest {

    /** A plain settings screen to hold the preference. */
    public static class SettingsScreen extends PreferenceActivity {
    }

    @Test
    public void pickerOpensOnTheStoredNumberAndCancelKeepsIt() {
        PreferenceActivity activity = Robolectric.buildActivity(SettingsScreen.class).setup().get();
        PreferenceScreen screen = activity.getPreferenceManager().createPreferenceScreen(activity);
        SpinnerPreference preference = new SpinnerPreference(activity, null);
        preference.setKey("spinner_value");
        screen.addPreference(preference);
        activity.setPreferenceScreen(screen);
        preference.getSharedPreferences().edit().putInt("spinner_value", 42).commit();
        shadowOf(Looper.getMainLooper()).idle();

        activity.getListView().performItemClick(null, 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(42, preference.picker.getValue());
        preference.picker.setValue(55);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(42, preference.getSharedPreferences().getInt("spinner_value", 0));

        activity.getListView().performItemClick(null, 0, 0);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        preference.picker.setValue(55);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(55, preference.getSharedPreferences().getInt("spinner_value", 0));
    }
}

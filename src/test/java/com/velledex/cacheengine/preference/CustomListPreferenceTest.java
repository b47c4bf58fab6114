package com.velledex.cacheengine.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The custom list preferences: a chosen entry is stored and reported; a read-only list stays as it is. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CustomListPreferenceTest {

    private AppCompatActivity activity() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        return activity;
    }

    @Test
    public void choosingAnEntryStoresItsValueAndTellsTheListener() {
        AppCompatActivity activity = activity();
        PreferenceManager manager = new PreferenceManager(activity);
        PreferenceScreen screen = manager.createPreferenceScreen(activity);
        CustomListPreference preference = new CustomListPreference(activity);
        preference.setKey("dns_provider");
        preference.setEntries(new CharSequence[] {"Automatic", "Cloud", "Custom"});
        preference.setEntryValues(new CharSequence[] {"auto", "cloud", "custom"});
        screen.addPreference(preference);
        preference.setValue("auto");
        final Object[] reported = new Object[1];
        preference.setOnPreferenceChangeListener((p, value) -> {
            reported[0] = value;
            return true;
        });

        preference.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().setItemChecked(2, true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("custom", preference.getValue());
        assertEquals("custom", reported[0]);
    }

    @Test
    public void aChoiceTheListenerRejectsIsNotStored() {
        AppCompatActivity activity = activity();
        PreferenceScreen screen = new PreferenceManager(activity).createPreferenceScreen(activity);
        CustomListPreference preference = new CustomListPreference(activity);
        preference.setKey("dns_provider");
        preference.setEntries(new CharSequence[] {"Automatic", "Custom"});
        preference.setEntryValues(new CharSequence[] {"auto", "custom"});
        screen.addPreference(preference);
        preference.setValue("auto");
        preference.setOnPreferenceChangeListener((p, value) -> false);

        preference.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().setItemChecked(1, true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("auto", preference.getValue());
    }

    private ReadOnlyMultiSelectListPreference categories(AppCompatActivity activity) {
        PreferenceManager manager = new PreferenceManager(activity);
        PreferenceScreen screen = manager.createPreferenceScreen(activity);
        ReadOnlyMultiSelectListPreference preference = new ReadOnlyMultiSelectListPreference(activity);
        preference.setKey("blocked_categories");
        preference.setEntries(new CharSequence[] {"Malware", "Phishing"});
        preference.setEntryValues(new CharSequence[] {"malware", "phishing"});
        screen.addPreference(preference);
        preference.setValues(new HashSet<>(Arrays.asList("malware")));
        return preference;
    }

    @Test
    public void multiSelectStoresTheCheckedItemsAndReadOnlyKeepsItsValues() {
        AppCompatActivity activity = activity();
        ReadOnlyMultiSelectListPreference editable = categories(activity);
        final Object[] reported = new Object[1];
        editable.setOnPreferenceChangeListener((p, value) -> {
            reported[0] = value;
            return true;
        });
        editable.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().setItemChecked(1, true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new HashSet<>(Arrays.asList("malware", "phishing")), editable.getValues());
        assertEquals(editable.getValues(), reported[0]);

        ReadOnlyMultiSelectListPreference readOnly = categories(activity);
        readOnly.readOnly = true;
        readOnly.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.getListView().isItemChecked(0));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new HashSet<>(Arrays.asList("malware")), readOnly.getValues());
    }
}

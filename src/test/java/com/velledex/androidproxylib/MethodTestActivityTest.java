package com.velledex.androidproxylib;

import static org.junit.Assert.assertEquals;

import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import app.proxy.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The proxy test screen: picking the global-settings method, then enable / show / disable, writes
 * and clears the system HTTP proxy setting and reports each result (the manifest's screen, in the app).
 */
@RunWith(RobolectricTestRunner.class)
public class MethodTestActivityTest {

    @Test
    public void globalMethodWritesShowsAndClearsProxy() {
        MethodTestActivity activity = Robolectric.setupActivity(MethodTestActivity.class);

        // Choosing the global-settings method first makes enable, show and disable act on the
        // global proxy setting.
        activity.findViewById(ViewIds.btnGlobal).performClick();
        assertEquals("WriteGlobalSettings", ((TextView) activity.findViewById(ViewIds.textMethod)).getText().toString());

        ((EditText) activity.findViewById(ViewIds.editAddress)).setText("127.0.0.1");
        ((EditText) activity.findViewById(ViewIds.editPort)).setText("8080");
        activity.findViewById(ViewIds.btnEnable).performClick();
        assertEquals("Write Global succeeded", ShadowToast.getTextOfLatestToast());
        // The setting is stored as "address:port".
        assertEquals("127.0.0.1:8080",
                Settings.Global.getString(activity.getContentResolver(), Settings.Global.HTTP_PROXY));

        activity.findViewById(ViewIds.btnShow).performClick();
        assertEquals("127.0.0.1:8080", ShadowToast.getTextOfLatestToast());

        activity.findViewById(ViewIds.btnDisable).performClick();
        assertEquals("Clear Global settings succeeded", ShadowToast.getTextOfLatestToast());
        // Disabling leaves an empty string in the setting instead of removing it.
        assertEquals("", Settings.Global.getString(activity.getContentResolver(), Settings.Global.HTTP_PROXY));

        // a port that is not a number is reported, not thrown
        ((EditText) activity.findViewById(ViewIds.editPort)).setText("");
        activity.findViewById(ViewIds.btnEnable).performClick();
        // The toast carries the NumberFormatException message from parsing an empty port, so the
        // failure is reported instead of thrown.
        assertEquals("For input string: \"\"", ShadowToast.getTextOfLatestToast());
    }
}

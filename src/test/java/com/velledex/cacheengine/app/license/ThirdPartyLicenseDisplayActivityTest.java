package com.velledex.cacheengine.app.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The third-party licence screen loads the bundled licence text and shows all of it. */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyLicenseDisplayActivityTest {

    @Test
    public void showsTheBundledLicenceText() throws Exception {
        String expected;
        // The expected text is read from the same asset the screen loads, so the test follows any
        // change to the licence file.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("LICENSE-3rdParty.txt")) {
            expected = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        ThirdPartyLicenseDisplayActivity activity =
                Robolectric.buildActivity(ThirdPartyLicenseDisplayActivity.class).setup().get();
        // the text is read on a worker thread and handed to the main thread
        for (int i = 0; i < 250 && activity.loadingView.getVisibility() == View.VISIBLE; i++) {
            // Up to 250 rounds of 20 ms, about 5 s: the sleep gives the worker time, and the idle
            // runs what it handed to the main thread.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If the wait ran out, the loading view is still visible and this fails before the text is
        // compared.
        assertEquals(View.GONE, activity.loadingView.getVisibility());
        assertEquals(expected, activity.licenseText.getText().toString());
        assertFalse(activity.isFinishing());
    }
}

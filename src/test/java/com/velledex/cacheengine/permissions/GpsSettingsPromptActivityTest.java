package com.velledex.cacheengine.permissions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The location settings prompt asks with the bundled config's text. */
@RunWith(RobolectricTestRunner.class)
public class GpsSettingsPromptActivityTest {

    @Test
    public void asksWithTheConfiguredText() {
        // setup() runs create, start and resume, so the prompt dialog is already showing; its
        // message must match the configured text exactly.
        Robolectric.buildActivity(GpsSettingsPromptActivity.class).setup();
        assertEquals("Wi-Fi checks work best with location turned on. Open the location settings?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}

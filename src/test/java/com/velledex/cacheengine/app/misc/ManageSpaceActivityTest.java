package com.velledex.cacheengine.app.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;


import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * "Manage space" from the system's storage settings: the screen asks first; clearing deletes the
 * cached files and closes it, cancelling leaves them.
 */
@RunWith(RobolectricTestRunner.class)
public class ManageSpaceActivityTest {

    private File cached;

    /**
     * Each test starts with a three-byte file under the cache's http directory, the kind of cached
     * file clearing must remove.
     */
    @Before
    public void setUp() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getCacheDir(), "http");
        dir.mkdirs();
        cached = new File(dir, "entry.bin");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[] {1, 2, 3});
        }
    }

    @Test
    public void clearingDeletesTheCachedFilesAndCloses() {
        ActivityController<ManageSpaceActivity> controller = Robolectric.buildActivity(ManageSpaceActivity.class).setup();
        // The confirmation is showing as soon as the screen is set up; its positive button clears.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The files are deleted off the main thread; the screen closes when that is done.
        for (int i = 0; i < 100 && !controller.get().isFinishing(); i++) {
            // Up to 100 rounds of about 20 ms; each idle runs what the deleting thread posted
            // back, which is what finishes the screen.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt is restored rather than dropped, and the loop goes on to its next
                // check.
                Thread.currentThread().interrupt();
            }
        }
        assertFalse(cached.exists());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void cancellingKeepsTheFiles() {
        ActivityController<ManageSpaceActivity> controller = Robolectric.buildActivity(ManageSpaceActivity.class).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancelling also closes the screen, but the file must keep all three bytes.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cached.exists());
        assertTrue(controller.get().isFinishing());
        assertEquals(3, cached.length());
    }
}

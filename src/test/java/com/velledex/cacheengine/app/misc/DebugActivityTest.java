package com.velledex.cacheengine.app.misc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.debug.stats.StatsDialog;
import app.dimens.ViewIds;
import app.prefs.TransferStats;

/**
 * The debug statistics screen, opened from its manifest entry under the app's start: it shows the
 * statistics report and its export button writes the report to cfStats.txt; an entry opens its
 * detailed statistics dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {

    @Test
    public void exportWritesTheStatisticsReport() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DebugActivity activity = Robolectric.buildActivity(DebugActivity.class,
                new Intent(app, DebugActivity.class)).setup().get();
        assertFalse(activity.statsReport.isEmpty());
        assertTrue(activity.reportView.getText().toString().contains(activity.statsReport.get(0)));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        File export = new File(DebugActivity.exportDirectory, "cfStats.txt");
        assertTrue(export.isFile());
        String written = new String(Files.readAllBytes(export.toPath()), StandardCharsets.UTF_8);
        assertTrue(written.startsWith(activity.statsReport.get(0)));
    }

    @Test
    public void hostEntryOpensTheDetailedStatsDialog() {
        Application app = RuntimeEnvironment.getApplication();
        DebugActivity activity = Robolectric.buildActivity(DebugActivity.class,
                new Intent(app, DebugActivity.class)).setup().get();
        TransferStats stats = new TransferStats();
        stats.host = "example.com";
        stats.seekCount = 2048;
        stats.syncCount = 3;

        new DebugActivity.ItemClickListener(activity).onItemClick(stats);
        shadowOf(Looper.getMainLooper()).idle();

        StatsDialog dialog = (StatsDialog) activity.getFragmentManager().findFragmentByTag("stats");
        assertTrue(dialog.getDialog().isShowing());
        String text = ((TextView) dialog.getView().findViewById(ViewIds.textView)).getText().toString();
        assertTrue(text, text.startsWith("example.com") && text.contains("requests: 3 total"));
        assertNotNull(dialog.dataSources);
    }
}

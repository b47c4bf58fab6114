package com.velledex.cacheengine.app.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.vpn.FreshStart;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.cache.aggregate.DataUsageAggregator;
import app.cache.manager.ClientManager;
import app.cache.manager.ReportManager;
import app.core.engine.component.VpnComponentImpl;
import app.debug.stats.SavingsFragmentBase;
import app.debug.stats.StatsDialog;
import app.dimens.ViewIds;
import app.net.stats.StatsCollector;
import app.net.stats.StatsReporter;
import app.stats.schema.DomainStatisticTable;

/**
 * The debug statistics screen, opened from its manifest entry under the app's start: it shows the
 * statistics report and its export button writes the report to cfStats.txt; a host the engine
 * recorded is listed and opens its detailed statistics dialog; the daily and weekly charts show its
 * series.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {

    @Test
    public void exportWritesTheStatisticsReport() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Opened with an explicit intent, as its manifest entry would open it.
        DebugActivity activity = Robolectric.buildActivity(DebugActivity.class,
                new Intent(app, DebugActivity.class)).setup().get();
        // The report must hold at least one line, and the screen must show its first line.
        assertFalse(activity.statsReport.isEmpty());
        assertTrue(activity.reportView.getText().toString().contains(activity.statsReport.get(0)));

        // The dialog already showing after setup carries the export on its positive button.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The export lands in DebugActivity.exportDirectory as cfStats.txt and must start with the
        // report's first line.
        File export = new File(DebugActivity.exportDirectory, "cfStats.txt");
        assertTrue(export.isFile());
        String written = new String(Files.readAllBytes(export.toPath()), StandardCharsets.UTF_8);
        assertTrue(written.startsWith(activity.statsReport.get(0)));
    }

    @Test
    public void recordedHostOpensItsStatsAndAPeriodChartShowsItsSeries() throws Exception {
        // usage as the engine records it: the component's collector, aggregated into its tables
        VpnComponentImpl component = (VpnComponentImpl) FreshStart.run().component;
        // The collector and manager come from the component FreshStart.run() returns, so the saved
        // request goes through the same path the engine uses.
        StatsCollector collector = (StatsCollector) component.statHandlerProvider.get();
        ClientManager manager = (ClientManager) ((ReportManager) component.clientControllerProvider.get()).createCacheManager();
        // Pointing the manager at this collector is what gets the saved request aggregated into
        // the tables the screen reads.
        manager.statHandler = collector;
        manager.configureDataUsage(null);
        DebugActivity activity = Robolectric.buildActivity(DebugActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DebugActivity.class)).setup().get();
        try {
            // One request from com.example.reader to site.example over Wi-Fi; the dialog and both
            // charts below expect 1.0 kB from it.
            collector.saveStatusReport("com.example.reader", "Reader", "http://ref.example/page", "site.example",
                    "http://site.example/a.js", 300, 0, 5000, 1000, true, false, "",
                    false, ConnectionType.WIFI, "server", false, 0, "region.example", 443, false, 120L, null, null,
                    0L, 0L, 5000, 300, false, false, 0, 0L, 0, 0, 0L, 0L, 7L, ConnectionType.WIFI, false, 0,
                    DomainStatisticTable.BondingMode.WIFI_BONDING_DISABLED, 0, true, false, false);
            ((StatsReporter) collector.reporter).reportStats();
            // Reporting and aggregation run off the main thread; refresh() re-reads the hosts
            // until one shows up, for up to 10 s.
            long deadline = System.currentTimeMillis() + 10_000;
            while (activity.hostList.getChildCount() == 0 && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
                activity.refresh();
            }
        } finally {
            // Runs even when the wait fails: the retry count is zeroed and the aggregator shut
            // down, since DataUsageAggregator.INSTANCE is shared by every test in the process.
            collector.setRetryCount(0);
            DataUsageAggregator.INSTANCE.shutdown();
        }

        TextView row = (TextView) activity.hostList.getChildAt(0);
        assertEquals("site.example", row.getText().toString());
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is found by its "stats" tag once the looper has shown it.
        StatsDialog dialog = (StatsDialog) activity.getFragmentManager().findFragmentByTag("stats");
        String text = ((TextView) dialog.getView().findViewById(ViewIds.textView)).getText().toString();
        assertTrue(text, text.startsWith("site.example") && text.contains("bytes from cache: 0 B out 1.0 kB in"));

        // the account's savings per day, today's served from the cache
        String series = chartSeries(activity, 0, "Daily");
        assertTrue(series, series.startsWith("com.example.reader (per day)") && series.endsWith(": 1.0 kB\n"));
        // the same account's savings per week, this week's served from the cache
        series = chartSeries(activity, 3, "Weekly");
        assertTrue(series, series.startsWith("com.example.reader (per week)") && series.endsWith(": 1.0 kB\n"));
    }

    /** Clicks the chart button at index (checking its label) and returns the series the chart shows. */
    private static String chartSeries(DebugActivity activity, int index, String label) throws InterruptedException {
        // The chart buttons are chartView's siblings in its parent LinearLayout, picked by
        // position.
        Button button = (Button) ((LinearLayout) activity.chartView.getParent()).getChildAt(index);
        assertEquals(label, button.getText().toString());
        button.performClick();
        SavingsFragmentBase chart = null;
        // The click replaces the chart fragment and its text fills in later, so this polls up to
        // 10 s for a chart with text; the sleep runs as the loop's update step.
        for (long deadline = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < deadline; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            chart = (SavingsFragmentBase) activity.getSupportFragmentManager().findFragmentById(activity.chartView.getId());
            if (chart != null && chart.chartView != null && chart.chartView.getText().length() > 0) {
                break;
            }
        }
        return chart.chartView.getText().toString();
    }
}

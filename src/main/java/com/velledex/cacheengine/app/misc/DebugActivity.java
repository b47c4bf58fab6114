package com.velledex.cacheengine.app.misc;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.velledex.cacheengine.R;

import app.cache.forwarding.ProxyService;
import app.debug.stats.DailyPeriod;
import app.debug.stats.InstallPeriod;
import app.debug.stats.LastWeekPeriod;
import app.debug.stats.MonthlyPeriod;
import app.debug.stats.SavingsFragmentBase;
import app.debug.stats.StatsDialog;
import app.debug.stats.WeeklyHistoryFragment;
import app.debug.stats.WeeklyStatsFragment;
import app.di.AppContextHolder;
import app.di.CacheStatsReport;
import app.logging.LoggerProvider;
import app.prefs.TransferStats;
import app.ui.listeners.DebugDialogCancelListener;
import app.ui.listeners.DebugStatsExportListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Supplier;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * The debug statistics screen: shows the statistics report and offers to export it to a file; lists
 * the per-host statistics (a row opens its detail dialog) and opens the period charts, one at a time.
 */
public class DebugActivity extends FragmentActivity {
    public static final Logger log = LoggerProvider.INSTANCE.loggerFactory.getLogger(DebugActivity.class.getSimpleName());

    /** Where the export writes its report; set by {@link #prepareStatsExport}. */
    public static File exportDirectory;

    @Inject
    public CacheStatsReport statsManager;

    @Inject
    public ProxyService proxyService;

    public List<String> statsReport;

    public TextView reportView;

    /** The per-host statistics, as the report merges them; one row each in {@link #hostList}. */
    public List<TransferStats> hostStats;

    public LinearLayout hostList;

    public FrameLayout chartView;

    public ItemClickListener itemClickListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection comes first because refresh() below reads statsManager and proxyService.
        AppContextHolder.INSTANCE.awaitContext(getApplicationContext()).inject(this);
        // Made before refresh() builds the rows, since each row's click hands its entry to this
        // listener.
        itemClickListener = new ItemClickListener(this);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        addChartButton(content, "Daily", DailyPeriod::new);
        addChartButton(content, "Last week", LastWeekPeriod::new);
        addChartButton(content, "Weekly history", WeeklyHistoryFragment::new);
        addChartButton(content, "Weekly", WeeklyStatsFragment::new);
        addChartButton(content, "Monthly", MonthlyPeriod::new);
        addChartButton(content, "Since install", InstallPeriod::new);
        chartView = new FrameLayout(this);
        // The chart buttons replace fragments by container id, so the frame needs an id unique in
        // this hierarchy.
        chartView.setId(View.generateViewId());
        content.addView(chartView);
        hostList = new LinearLayout(this);
        hostList.setOrientation(LinearLayout.VERTICAL);
        content.addView(hostList);
        reportView = new TextView(this);
        reportView.setTextIsSelectable(true);
        content.addView(reportView);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        setContentView(scroll);
        // Runs only after reportView and hostList exist, since it fills both.
        refresh();
        // The export offer comes up on every creation of the screen, after the report is already
        // shown.
        new AlertDialog.Builder(this)
                .setTitle(R.string.debug_export)
                .setMessage(R.string.debug_export_message)
                .setPositiveButton(R.string.debug_export, new DebugStatsExportListener(this))
                .setNegativeButton(R.string.debug_cancel, new DebugDialogCancelListener(this))
                .show();
    }

    /** Rebuilds the report and shows it. */
    public void refresh() {
        // The report is rebuilt from scratch on each call; each line is shown followed by a
        // newline.
        statsReport = statsManager.buildStatsReport(this, proxyService, log);
        StringBuilder text = new StringBuilder();
        for (String line : statsReport) {
            text.append(line).append('\n');
        }
        reportView.setText(text);
        // The host list starts from an empty list and map; domain, hash and tracked-resource
        // statistics are then added in that order.
        hostStats = statsManager.addTrackedResources(statsManager.addHashStats(
                statsManager.addDomainStats(new ArrayList<TransferStats>(), new HashMap<String, TransferStats>())));
        // Without this, a second refresh would append a second copy of every row.
        hostList.removeAllViews();
        for (final TransferStats stats : hostStats) {
            TextView row = new TextView(this);
            row.setText(stats.host);
            // Each row captures its own final entry, so a tap opens that host and not the last one
            // in the loop.
            row.setOnClickListener(v -> itemClickListener.onItemClick(stats));
            hostList.addView(row);
        }
    }

    /** A button that shows the given period chart in place of the one shown before. */
    public void addChartButton(LinearLayout content, String title, final Supplier<Fragment> chart) {
        Button button = new Button(this);
        button.setText(title);
        button.setOnClickListener(v -> {
            // The supplier gives a new fragment on every tap, so a chart never reuses an instance
            // already handed to the manager.
            Fragment fragment = chart.get();
            if (fragment instanceof SavingsFragmentBase) {
                // a savings chart charts one account: the largest saver of all time
                List<TransferStats> accounts = statsManager.getAllStats();
                ((SavingsFragmentBase) fragment).acctDomain = accounts.isEmpty() ? null : accounts.get(0);
            }
            // Replacing, not adding, keeps one chart in chartView at a time.
            getSupportFragmentManager().beginTransaction().replace(chartView.getId(), fragment).commit();
        });
        content.addView(button);
    }

    /** Makes the export folder (under the app's external files, else its files). */
    public static void prepareStatsExport(DebugActivity activity) throws IOException {
        // This is null when shared storage isn't available; the export then falls back to internal
        // storage.
        File base = activity.getExternalFilesDir(null);
        if (base == null) {
            base = activity.getFilesDir();
        }
        File dir = new File(base, "export");
        // An existing folder isn't an error. A plain file named "export" fails both checks and
        // ends in the IOException.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create " + dir);
        }
        // Set only once the folder surely exists, so a failed call leaves the previous value.
        exportDirectory = dir;
    }

    /** Opens a host's detailed statistics from the list. */
    public static class ItemClickListener {
        public final DebugActivity activity;

        public ItemClickListener(DebugActivity activity) {
            this.activity = activity;
        }

        /** Shows the detailed statistics dialog of one entry. */
        public void onItemClick(TransferStats stats) {
            // Every tap opens a new dialog with its own Listener, tagged "stats".
            new StatsDialog(stats, new Listener(this)).show(activity.getFragmentManager(), "stats");
        }

        /** The detail dialog's listener, which refreshes the list after a clear. */
        public static class Listener implements StatsDialog.DebugListener {
            public final ItemClickListener outer;

            public Listener(ItemClickListener outer) {
                this.outer = outer;
            }
        }
    }
}

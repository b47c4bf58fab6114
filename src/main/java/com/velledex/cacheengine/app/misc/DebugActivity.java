package com.velledex.cacheengine.app.misc;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velledex.cacheengine.R;

import app.cache.forwarding.ProxyService;
import app.debug.stats.StatsDialog;
import app.di.AppContextHolder;
import app.di.CacheStatsReport;
import app.logging.LoggerProvider;
import app.prefs.TransferStats;
import app.ui.listeners.DebugDialogCancelListener;
import app.ui.listeners.DebugStatsExportListener;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * The debug statistics screen: shows the statistics report and offers to export it to a file.
 */
public class DebugActivity extends Activity {
    public static final Logger log = LoggerProvider.INSTANCE.loggerFactory.getLogger(DebugActivity.class.getSimpleName());

    /** Where the export writes its report; set by {@link #prepareStatsExport}. */
    public static File exportDirectory;

    @Inject
    public CacheStatsReport statsManager;

    @Inject
    public ProxyService proxyService;

    public List<String> statsReport;

    public TextView reportView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppContextHolder.INSTANCE.awaitContext(getApplicationContext()).inject(this);
        reportView = new TextView(this);
        reportView.setTextIsSelectable(true);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(reportView);
        setContentView(scroll);
        refresh();
        new AlertDialog.Builder(this)
                .setTitle(R.string.debug_export)
                .setMessage(R.string.debug_export_message)
                .setPositiveButton(R.string.debug_export, new DebugStatsExportListener(this))
                .setNegativeButton(R.string.debug_cancel, new DebugDialogCancelListener(this))
                .show();
    }

    /** Rebuilds the report and shows it. */
    public void refresh() {
        statsReport = statsManager.buildStatsReport(this, proxyService, log);
        StringBuilder text = new StringBuilder();
        for (String line : statsReport) {
            text.append(line).append('\n');
        }
        reportView.setText(text);
    }

    /** Makes the export folder (under the app's external files, else its files). */
    public static void prepareStatsExport(DebugActivity activity) throws IOException {
        File base = activity.getExternalFilesDir(null);
        if (base == null) {
            base = activity.getFilesDir();
        }
        File dir = new File(base, "export");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create " + dir);
        }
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

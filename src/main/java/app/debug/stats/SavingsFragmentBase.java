package app.debug.stats;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.achartengine.model.XYSeries;

import app.datausage.stats.DataUsageStats;
import app.di.AppContextHolder;
import app.logging.LoggerProvider;
import app.prefs.PreferencesApi;
import app.prefs.TransferStats;

import f.g.q.j.database.DaoProvider;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * A debug chart of one site's (or the account's) savings per period: the subclass's task fills
 * {@link #dataSet} (one point per period) and {@link #seriesTitles}, then the values are shown.
 */
public abstract class SavingsFragmentBase extends Fragment {
    public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(SavingsFragmentBase.class.getSimpleName());

    @Inject
    public PreferencesApi settings;

    @Inject
    public DaoProvider statsRepository;

    /** The site or account whose savings are charted. */
    public TransferStats acctDomain;

    public XYSeries dataSet;
    public String[] seriesTitles;
    public TextView chartView;

    public abstract String getUnitLabel();

    public abstract AsyncTask<Context, Void, Void> createDataTask();

    /**
     * Subclasses that do not override this get 0.
     */
    public int getSavedColor() {
        return 0;
    }

    public abstract int getUsedColor();

    /**
     * Zero until the task has set the titles.
     */
    public int getPeriodCount() {
        return seriesTitles == null ? 0 : seriesTitles.length;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // settings and statsRepository are null until this injection runs.
        AppContextHolder.INSTANCE.awaitContext(requireActivity().getApplicationContext()).inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        chartView = new TextView(requireContext());
        ScrollView scroll = new ScrollView(requireContext());
        scroll.addView(chartView);
        return scroll;
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no site or account set, no task runs and the view stays empty.
        if (acctDomain != null) {
            // A new task is built on each resume, because an AsyncTask can run only once. Coming
            // back to the screen reloads the data.
            createDataTask().execute(requireContext());
        }
    }

    /** Shows each period's saved bytes under its title. */
    public void renderChart() {
        StringBuilder text = new StringBuilder();
        // The address is shown when the title is null.
        text.append(acctDomain.title == null ? acctDomain.address : acctDomain.title)
                .append(" (").append(getUnitLabel()).append(")\n");
        // Uses the shorter of titles and points, e.g. 12 titles and 10 points give 10 lines, so
        // neither array is read out of range.
        int count = Math.min(getPeriodCount(), dataSet == null ? 0 : dataSet.getItemCount());
        for (int i = 0; i < count; i++) {
            text.append(seriesTitles[i]).append(": ")
                    .append(DataUsageStats.formatBytes((long) dataSet.getY(i), true)).append('\n');
        }
        chartView.setText(text);
    }
}

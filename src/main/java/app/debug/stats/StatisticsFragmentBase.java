package app.debug.stats;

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
import app.prefs.TransferStats;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * A debug chart of the top savers of a time frame: the subclass picks the accounts; each becomes
 * one series (its recent and its overall savings), shown under the frame's titles.
 */
public abstract class StatisticsFragmentBase extends Fragment {

    /**
     * Filled in onCreate through the application's component, so it is null before onCreate runs.
     */
    @Inject
    public DataUsageStats statistics;

    /** At most this many accounts are shown. */
    public int maxSeries = 5;
    public final Calendar calendar = Calendar.getInstance();
    /**
     * Replaced by the result of each background query started in onResume.
     */
    public List<XYSeries> dataSets = new ArrayList<>();
    public TextView chartView;

    public abstract List<TransferStats> queryRecentAccounts(DataUsageStats statistics);

    public abstract List<TransferStats> queryAllAccounts(DataUsageStats statistics);

    public abstract String[] getSeriesTitles();

    public abstract Object getSelectedKey();

    /** The largest savers first, at most {@link #maxSeries}. */
    public List<TransferStats> filterTopSavers(List<TransferStats> stats) {
        // A null list counts as empty. The copy leaves the caller's list in its own order.
        List<TransferStats> sorted = new ArrayList<>(stats == null ? Collections.<TransferStats>emptyList() : stats);
        // Reverse of the natural order of TransferStats, so the largest savers come first.
        Collections.sort(sorted, Collections.reverseOrder());
        // The sublist is copied so the result is not a view into the sorted list. For example, 8
        // stats with maxSeries 5 give the first 5.
        return sorted.size() > maxSeries ? new ArrayList<>(sorted.subList(0, maxSeries)) : sorted;
    }

    /** The month of {@link #calendar}, counted from 1. */
    public String getCurrentMonth() {
        // Calendar.MONTH counts from 0, so January (0) gives "1" and December (11) gives "12".
        return String.valueOf(calendar.get(Calendar.MONTH) + 1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // May block until the application has set its holder; see awaitContext.
        AppContextHolder.INSTANCE.awaitContext(requireActivity().getApplicationContext()).inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        chartView = new TextView(requireContext());
        ScrollView scroll = new ScrollView(requireContext());
        scroll.addView(chartView);
        return scroll;
    }

    /**
     * Each resume starts a new query. If they overlap, the last one to finish sets dataSets and
     * the text.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The queries run off the main thread, and the view is only touched in onPostExecute.
        new AsyncTask<Void, Void, List<XYSeries>>() {
            @Override
            protected List<XYSeries> doInBackground(Void... params) {
                List<XYSeries> series = new ArrayList<>();
                List<TransferStats> recent = queryRecentAccounts(statistics);
                List<TransferStats> all = queryAllAccounts(statistics);
                for (TransferStats stats : recent) {
                    // Accounts without a title are labelled by their address.
                    XYSeries one = new XYSeries(stats.title == null ? stats.address : stats.title);
                    one.add(0, stats.totalBytes);
                    // The overall value is matched by title only. An untitled account gets no
                    // point at x=1, and each matching entry adds its own point at x=1.
                    for (TransferStats overall : all) {
                        if (overall.title != null && overall.title.equals(stats.title)) {
                            one.add(1, overall.totalBytes);
                        }
                    }
                    series.add(one);
                }
                return series;
            }

            @Override
            protected void onPostExecute(List<XYSeries> series) {
                // The fragment may have been detached while the queries ran. chartView and
                // getSeriesTitles are then left alone.
                if (!isAdded()) {
                    return;
                }
                dataSets = series;
                StringBuilder text = new StringBuilder();
                String[] titles = getSeriesTitles();
                if (titles.length > 0) {
                    // Only the first and last titles are shown, as the range of the frame.
                    text.append(titles[0]).append(" - ").append(titles[titles.length - 1]).append('\n');
                }
                for (XYSeries one : series) {
                    // Only the first point of each series (x=0, the recent savings) is printed.
                    text.append(one.getTitle()).append(": ")
                            .append(DataUsageStats.formatBytes((long) one.getY(0), true)).append('\n');
                }
                chartView.setText(text);
            }
        }.execute();
    }
}

/*
 * Draws one usage chart for a timeframe fixed at creation, holding two series: savings from
 * effective bytes and usage from total bytes. loadAsync fills both from the body, header and file
 * DAOs, groups by referrer or by stat source depending on the per-site preference, then makes each
 * series cumulative and signals completion. onPause records the preference and onResume compares
 * it, forcing a reload when it changed. The injected fields are filled in onActivityCreated, and
 * loading reads them.
 */
package app.core.ui.features.screens.secondary.optimize.chart;

import android.os.Bundle;

import app.setup.auth.JsonUtils;
import f.g.q.j.database.DaoProvider;
import f.g.q.j.database.AccountFileDao;
import f.g.q.j.session.SessionManager;
import app.cache.usage.CacheBackend;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.datausage.stats.StatsFilter;
import app.datausage.stats.aggregation.TimeRange;
import app.datausage.stats.source.StatsCollector;
import app.di.AppContextHolder;
import app.di.AppSubcomponent2;
import app.chart.timeframe.BaseGraphFragment;
import app.chart.timeframe.ChartDataFactory;
import app.chart.timeframe.LoadCallback;
import app.chart.timeframe.TimeFrameChart;
import l.a.e.d_2;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class UsageChartFragment extends TimeFrameChart {

    /**
     * The timeframe is stored straight on the field; loadAsync later hands it to
     * ChartDataFactory.buildTimeFrame.
     */
    public static UsageChartFragment newInstance(int timeFrame) {

        UsageChartFragment fragment = new UsageChartFragment();
        fragment.timeFrame = timeFrame;

        return fragment;
    }

    @Inject
    public DaoProvider daoProvider;

    @Inject
    public PreferencesApi preferences;

    @Inject
    public SessionManager sessionManager;

    @Inject
    public CacheBackend cacheBackend;


    /**
     * In the accessors below, index 0 selects savingsEntries and any other index selects
     * usageEntries.
     */
    public final List<d_2> savingsEntries = new ArrayList<>();
    public final List<d_2> usageEntries = new ArrayList<>();
    // per-site setting as read in C0, compared again in F0
    public Boolean lastPerSiteShowing = null;

    /**
     * The data toggle is shown only when per-site grouping is off.
     */
    public boolean isDataToggleVisible() {
        return !isPerSiteShowing();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Recorded so that onResume can tell whether the preference changed while the fragment was
        // paused.
        lastPerSiteShowing = isPerSiteShowing();
    }

    @Override
    public void onResume() {
        Boolean lastValue = lastPerSiteShowing;
        // the chart is reloaded when the per-site setting has changed in between
        if (lastValue != null && lastValue.booleanValue() != isPerSiteShowing()) {
            // Only a change seen after onPause triggers a reload; before the first onPause the value is null
            // and nothing is forced.
            pendingLoad = true;
        }
        // pendingLoad is set before super.onResume runs, so anything the base class checks during
        // resume already sees it.
        super.onResume();
    }

    public final boolean isPerSiteShowing() {
        return preferences.getBoolean(PrefKey.GUI_PER_SITE_SHOWING);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppSubcomponent2 component = (AppSubcomponent2) AppContextHolder.INSTANCE
                .awaitContext(getContext()).getComponent();
        component.injectDataSaverCallback(this);
    }


    @Override
    public List<d_2> getDataSets(int dataIndex) {
        // Any dataIndex other than 0, such as 1 or 5, reads the usage series.
        return dataIndex == 0 ? savingsEntries : usageEntries;
    }

    @Override
    public d_2 getDataSet(int position, int dataIndex) {

        // position is not range-checked here; List.get throws IndexOutOfBoundsException outside 0
        // to size minus 1.
        return dataIndex == 0 ? savingsEntries.get(position) : usageEntries.get(position);
    }

    public int getDefaultDataIndex() {
        // Per-site mode starts on the usage series (index 1), otherwise on savings (index 0).
        return isPerSiteShowing() ? 1 : 0;
    }

    @Override
    public int getDataSetCount() {

        // This reads the base class's current dataIndex field, not a parameter.
        return dataIndex == 0 ? savingsEntries.size() : usageEntries.size();
    }

    @Override
    public boolean hasData() {
        // True if either series has a point, so a chart with only usage points still counts as
        // having data.
        return !savingsEntries.isEmpty() || !usageEntries.isEmpty();
    }

    @Override
    public void loadAsync(BaseGraphFragment.LoadListener callback) {
        // Both lists are cleared first, so a repeated load replaces the points instead of
        // appending to them.
        usageEntries.clear();
        savingsEntries.clear();

        boolean perSite = isPerSiteShowing();
        TimeRange timeRange = ChartDataFactory.buildTimeFrame(timeFrame);
        // Both account tables (headers and files) are read, so the chart covers all traffic.
        AccountFileDao[] trafficDaos = {daoProvider.getHeaderDao(), daoProvider.getFileDao()};
        StatsCollector.LabelSource grouping = perSite ? StatsCollector.LabelSource.BY_REFERRER : StatsCollector.LabelSource.BY_STAT_SOURCE;
        // The filter leaves out the app's own records.
        StatsFilter filter = new StatsFilter.NameFilter(JsonUtils.currentSource, StatsFilter.ALL);
        // The two collectors share grouping, filter and DAOs and differ only in which value they
        // read per record.
        StatsCollector usageSource = new StatsCollector(StatsCollector.ValueSource.BYTES_TOTAL, grouping, filter, daoProvider.getBodyDao(), trafficDaos);
        StatsCollector savingsSource = new StatsCollector(StatsCollector.ValueSource.EFFECTIVE_BYTES, grouping, filter, daoProvider.getBodyDao(), trafficDaos);
        // perSite is passed to aggregate as well, in addition to choosing the grouping.
        usageEntries.addAll(ChartDataFactory.toSeries(usageSource.aggregate(timeRange, perSite)));
        savingsEntries.addAll(ChartDataFactory.toSeries(savingsSource.aggregate(timeRange, perSite)));

        // accumulateSeries runs only after both lists are filled, and its result is not used, so
        // the lists themselves carry the cumulative values.
        TimeFrameChart.accumulateSeries(usageEntries);
        TimeFrameChart.accumulateSeries(savingsEntries);
        ((LoadCallback) callback).onLoadComplete();
    }

    @Override
    public boolean usesAppLegend() {
        return true;
    }

    /** Byte labels are written in full. */
    @Override
    public boolean isCompact() {
        return false;
    }
}

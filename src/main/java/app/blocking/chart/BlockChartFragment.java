/*
 * Bar-chart page for one time frame of the blocking screen. loadAsync builds two series, requests
 * and blocked requests, from the header and file DAOs filtered to the current source. A cached
 * hasNoData check decides whether those series are split by stat source or collapsed to one fixed
 * label each. onPause records that check in chartReady, and onResume sets pendingLoad when the
 * answer has changed. Dependencies are injected in onActivityCreated, and both hasNoData and
 * loadAsync read them.
 */
package app.blocking.chart;

import android.os.Bundle;

import app.prefs.PreferencesApi;
import app.prefs.PrefKey;
import app.prefs.TextUtils2;
import app.datausage.stats.StatsFilter;
import app.datausage.stats.source.StatsCollector;
import app.datausage.stats.aggregation.TimeRange;
import app.di.AppContextHolder;
import app.di.AppSubcomponent2;
import app.chart.timeframe.TimeFrameChart;
import app.chart.timeframe.BaseGraphFragment;
import app.chart.timeframe.ChartDataFactory;
import app.chart.timeframe.LoadCallback;
import app.dimens.LayoutRes;
import app.cache.stats2.ConnectionStatsView;
import app.cache.usage.CacheBackend;
import f.g.q.j.session.SessionManager;
import f.g.q.j.database.DaoProvider;
import f.g.q.j.database.AccountFileDao;
import f.g.q.j.database.SessionProvider;
import app.setup.auth.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class BlockChartFragment extends TimeFrameChart {

    @Inject
    public PreferencesApi settings;

    @Inject
    public DaoProvider dataProvider;
    
    @Inject
    public SessionManager sessionStore;

    @Inject
    public CacheBackend networkMonitor;

    @Inject
    public SessionProvider deviceStore;

    /**
     * Series for data index 0. Any other index reads secondaryEntries, and loadAsync clears and
     * refills both lists.
     */
    public final List<l.a.e.d_2> primaryEntries = new ArrayList<>();
    public final List<l.a.e.d_2> secondaryEntries = new ArrayList<>();

    /**
     * Stays null until the first pause, then holds the hasNoData result taken at that pause.
     */
    public Boolean chartReady = null;
    /**
     * Starts true and is recomputed only while true. Once data has been found, hasNoData keeps
     * returning false without querying again.
     */
    public boolean noDataCached = true;

    public static BlockChartFragment newInstance(int timeFrame) {
        BlockChartFragment fragment = new BlockChartFragment();
        // timeFrame selects the range that ChartDataFactory.buildTimeFrame builds for both the
        // no-data check and the load.
        fragment.timeFrame = timeFrame;
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppSubcomponent2 component = (AppSubcomponent2) AppContextHolder.INSTANCE.awaitContext(getContext()).getComponent();
        component.injectDataSaverController(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.chartReady = this.hasNoData();
    }

    @Override
    public void onResume() {
        Boolean chartDrawn = this.chartReady;
        // Example: paused with no data, so chartReady is true; on resume data now exists and
        // hasNoData is false, so pendingLoad is set before super.onResume runs. A null chartReady,
        // meaning the page was never paused, forces no reload.
        if (chartDrawn != null && chartDrawn != hasNoData()) {
            pendingLoad = true;
        }
        super.onResume();
    }

    public final StatsFilter createFilter(StatsFilter filter) {
        // Wraps the given filter in a NameFilter on JsonUtils.currentSource, which is read anew on
        // every call.
        return new StatsFilter.NameFilter(JsonUtils.currentSource, filter);
    }

    public final boolean hasNoData() {
        if (!noDataCached) {
            return noDataCached;
        }

        // When per-site showing is on, this returns the cached value, which is true at this point,
        // without querying.
        if (settings.getBoolean(PrefKey.GUI_PER_SITE_SHOWING)) {
            return noDataCached;
        }

        StatsCollector.LabelSource mode = StatsCollector.LabelSource.BY_STAT_SOURCE;
        StatsCollector.ValueSource scope = ConnectionStatsView::getRequests;
        StatsFilter filter = StatsFilter.DNS_LOOKUPS;
        // The collector reads body rows through the body DAO together with the header and file
        // DAOs, the same sources loadAsync uses.
        AccountFileDao[] fromCacheInfo = {dataProvider.getHeaderDao(), dataProvider.getFileDao()};
        StatsCollector collector = new StatsCollector(scope, mode, createFilter(filter), dataProvider.getBodyDao(),
                fromCacheInfo);
        TimeRange timeRange = ChartDataFactory.buildTimeFrame(timeFrame);
        List<ConnectionStatsView> data = collector.collectStats(timeRange.start, timeRange.end, false);
        boolean hasData = false;
        for (ConnectionStatsView con : data) {
            // A row counts as data only if its request count is positive and its stat source is
            // non-empty and not "UNKNOWN". The first such row ends the scan.
            if (collector.valueSource.value(con) > 0 && !TextUtils2.isEmptyString(con.getStatSource())
                    && !con.getStatSource().equals("UNKNOWN")) {
                hasData = true;
                break;
            }
        }
        noDataCached = !hasData;
        return noDataCached;
    }

    @Override
    public boolean usesAppLegend() {
        return !hasNoData();
    }

    @Override
    public int getLayoutId() {
        return LayoutRes.fragment_graph_bar_chart;
    }

    @Override
    public List<l.a.e.d_2> getDataSets(int dataIndex) {
        if (dataIndex == 0) {
            return primaryEntries;
        } else {
            return secondaryEntries;
        }
    }

    @Override
    public l.a.e.d_2 getDataSet(int dataSetIndex, int dataIndex) {
        if (dataIndex == 0) {
            return primaryEntries.get(dataSetIndex);
        } else {
            return secondaryEntries.get(dataSetIndex);
        }
    }

    @Override
    public int getLegendMode() {
        // Legend mode is 1 when there is no data and 0 otherwise.
        return hasNoData() ? 1 : 0;
    }

    @Override
    public int getDataSetCount() {
        // dataIndex here is an inherited field rather than a parameter, mapped to the series the
        // same way as in getDataSets.
        if (dataIndex == 0) {
            return primaryEntries.size();
        } else {
            return secondaryEntries.size();
        }
    }

    @Override
    public boolean hasData() {
        return !primaryEntries.isEmpty() || !secondaryEntries.isEmpty();
    }

    @Override
    public void loadAsync(BaseGraphFragment.LoadListener loadListener) {

        primaryEntries.clear();
        secondaryEntries.clear();

        // The no-data answer is taken before any labels are chosen. It also goes to both aggregate
        // calls.
        boolean noData = hasNoData();

        TimeRange range = ChartDataFactory.buildTimeFrame(timeFrame);

        // With no data, each series gets one fixed label so the chart can still show something.
        StatsCollector.LabelSource mainLabels = noData ? StatsCollector.LabelSource.SCANNED : StatsCollector.LabelSource.BY_STAT_SOURCE;
        StatsCollector.LabelSource secondLabels = noData ? StatsCollector.LabelSource.BLOCKED : StatsCollector.LabelSource.BY_STAT_SOURCE;

        AccountFileDao dao1 = dataProvider.getHeaderDao();
        AccountFileDao dao2 = dataProvider.getFileDao();
        AccountFileDao[] daos = {dao1, dao2};

        StatsCollector.ValueSource mainScope = ConnectionStatsView::getRequests;
        // The main series counts requests under the DNS lookup filter, while the second counts
        // blocked requests under the BLOCKED filter.
        StatsCollector.ValueSource secondScope = StatsCollector.ValueSource.REQUESTS_BLOCKED;

        StatsFilter mainFilter = createFilter(StatsFilter.DNS_LOOKUPS);
        StatsFilter secondFilter = createFilter(StatsFilter.BLOCKED);

        StatsCollector statsQuery1 = new StatsCollector(mainScope, mainLabels, mainFilter, dataProvider.getBodyDao(), daos);
        StatsCollector statsQuery2 = new StatsCollector(secondScope, secondLabels, secondFilter, dataProvider.getBodyDao(), daos);

        this.primaryEntries.addAll(ChartDataFactory.toSeries(statsQuery1.aggregate(range, noData)));
        this.secondaryEntries.addAll(ChartDataFactory.toSeries(statsQuery2.aggregate(range, noData)));

        // After both series are filled and passed through accumulateSeries, the listener is cast
        // to LoadCallback. Callers must therefore pass that type, or a ClassCastException is
        // thrown before completion is reported.
        accumulateSeries(this.primaryEntries);
        accumulateSeries(this.secondaryEntries);

        ((LoadCallback) loadListener).onLoadComplete();
    }

    @Override
    public boolean isCompact() {
        return false;
    }

}

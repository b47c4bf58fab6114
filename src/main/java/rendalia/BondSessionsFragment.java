/*
 * Draws a bond-session chart for one timeframe with two series. The deadzone series adds up the
 * bytes in and out of domain statistic rows, labelled by bond mode. The boost series adds up Wi-Fi
 * session counts into three labelled groups. loadAsync reads each table between the range's start
 * and end, turns rows into labelled samples, aggregates them into the range's buckets, makes both
 * series cumulative and then signals completion. A failed query is logged, and that series is then
 * built from an empty list.
 */
package rendalia;

import android.os.Bundle;

import com.velledex.common.config.LocalizedTextConfig;

import f.g.q.j.database.DaoProvider;
import app.agent.db.mapping.AbstractSqlDao;
import app.agent.db.mapping.DomainStatisticDao;
import app.agent.db.mapping.WifiSessionDao;
import app.cache.stats2.ConnectionMetrics;
import app.cache.stats2.RetryCounters;
import f.g.q.j.session.SessionManager;
import app.stats.schema.DomainStatisticTable;
import app.cache.usage.CacheBackend;
import app.prefs.Diagnostics;
import app.prefs.PreferencesApi;
import app.datausage.stats.aggregation.StatsAggregator;
import app.datausage.stats.aggregation.TimeRange;
import app.datausage.stats.source.ClientStatsSource;
import app.datausage.stats.source.ServerStatsSource;
import app.di.AppContextHolder;
import app.di.AppSubcomponent2;
import app.chart.timeframe.BaseGraphFragment;
import app.chart.timeframe.ChartDataFactory;
import app.chart.timeframe.LoadCallback;
import app.chart.timeframe.TimeFrameChart;
import app.setup.auth.JsonUtils;
import l.a.e.d_2;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class BondSessionsFragment extends TimeFrameChart {

    /**
     * timeframeLength is stored as the chart's timeFrame, which loadAsync converts into a time
     * range.
     */
    public static BondSessionsFragment newInstance(int timeframeLength) {
        BondSessionsFragment graph = new BondSessionsFragment();
        graph.timeFrame = timeframeLength;
        return graph;
    }

    @Inject
    public SessionManager sessionManager;

    @Inject
    public DaoProvider daoProvider;

    @Inject
    public CacheBackend cacheBackend;

    @Inject
    public PreferencesApi preferences;


    /**
     * In the accessors below, dataIndex 1 selects deadzoneEntries and every other index selects
     * boostEntries.
     */
    public final List<d_2> deadzoneEntries = new ArrayList<>();
    public final List<d_2> boostEntries = new ArrayList<>();

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        AppSubcomponent2 component = (AppSubcomponent2) AppContextHolder.INSTANCE
                .awaitContext(getContext()).getComponent();
        // Injection happens here. loadAsync reads daoProvider, so it relies on this having run
        // first.
        component.injectDataSaverPreference(this);
    }

    @Override
    public List<d_2> getDataSets(int dataIndex) {
        return dataIndex == 1 ? deadzoneEntries : boostEntries;
    }

    @Override
    public d_2 getDataSet(int position, int dataIndex) {
        return dataIndex == 1 ? deadzoneEntries.get(position) : boostEntries.get(position);
    }

    @Override
    public int getDataSetCount() {
        return dataIndex == 1 ? deadzoneEntries.size() : boostEntries.size();
    }

    @Override
    public boolean hasData() {
        return !deadzoneEntries.isEmpty() || !boostEntries.isEmpty();
    }

    @Override
    public boolean usesAppLegend() {
        // The app legend is used only while the deadzone series (index 1) is shown.
        return dataIndex == 1;
    }

    @Override
    public void loadAsync(BaseGraphFragment.LoadListener callback) {

        // Both lists are emptied first, so a reload replaces the points rather than adding to
        // them.
        deadzoneEntries.clear();
        boostEntries.clear();
        TimeRange timeRange = ChartDataFactory.buildTimeFrame(timeFrame);

        // The switch below labels samples with the source's prefix, suffix and tag. These three
        // titles are passed to the constructor in the same mode order.
        String labelMode0And1 = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.legendTitleBondMode0And1.name());
        String labelMode2 = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.legendTitleBondMode2.name());
        String labelMode3 = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.legendTitleBondMode3.name());

        ServerStatsSource serverStatsSource1 = new ServerStatsSource(daoProvider.getBodyDao(), labelMode0And1, labelMode2, labelMode3);
        // The traffic by bond mode is the domain statistics of the time range: each row carries
        // its bond_mode (ConnectionMetrics.optimizationLevel), bytes in and out (networkTime,
        // bytesOutTotal), create_date (cacheMisses) and stat source (referrerDomain), the
        // pairings StatsCollector.collectStats uses.
        List<ConnectionMetrics> sessions = new ArrayList<>();
        // The store is cast to AbstractSqlDao and DomainStatisticDao, and a store of another type
        // throws ClassCastException. close sits in finally, so it runs even when the query throws.
        try {
            ((AbstractSqlDao) serverStatsSource1.store).open();
            sessions = ((DomainStatisticDao) serverStatsSource1.store).getCreatedBetween(timeRange.start, timeRange.end);
        } catch (SQLException e) {
            // After logging, sessions keeps its empty list, so the aggregation below still runs,
            // just with no samples.
            ServerStatsSource.logger.error("Error getting protected wifi sessions", e);
        } finally {
            ((AbstractSqlDao) serverStatsSource1.store).close();
        }
        // Read once so every row in this load is compared against the same name.
        String ownName = JsonUtils.currentSource;
        List<StatsAggregator.Record2> modeSamples = new ArrayList<>();
        for (ConnectionMetrics session : sessions) {
            // the app's own traffic is skipped unless debugging is enabled
            boolean eligible = session != null
                    && (Diagnostics.debugEnabled || !(ownName != null && ownName.equals(session.referrerDomain)));
            // With debugging on, every non-null row counts. Otherwise a row whose referrerDomain
            // equals ownName is dropped. A null ownName drops nothing.
            if (!eligible) {
                continue;
            }
            // An ordinal outside BondingMode throws here before the switch; the default branch only
            // catches constants past ordinal 3.
            DomainStatisticTable.BondingMode bondMode = DomainStatisticTable.BondingMode.values()[session.optimizationLevel];
            String label;
            // Modes 0 and 1 (Wi-Fi only, bonding off or on) share one legend entry, so their bytes
            // land in the same series.
            switch (bondMode.ordinal()) {
                case 0:
                case 1:
                    label = serverStatsSource1.prefix;
                    break;
                case 2:
                    label = serverStatsSource1.suffix;
                    break;
                case 3:
                    label = serverStatsSource1.tag;
                    break;
                default:
                    // A constant that matches no case is still charted, under the label "Unknown".
                    ServerStatsSource.logger.error("Unknown bond mode " + bondMode);
                    label = "Unknown";
                    break;
            }
            // For example, 1200 bytes out plus a networkTime of 800 gives a 2000-byte sample,
            // placed at the row's cacheMisses time.
            long bytes = session.bytesOutTotal + session.networkTime;
            long timestamp = session.cacheMisses;
            modeSamples.add(new StatsAggregator.Record2(label, bytes, timestamp));
        }
        // The aggregator groups the samples into timeRange.buckets, and the result is converted to
        // chart points.
        deadzoneEntries.addAll(ChartDataFactory.toSeries(serverStatsSource1.aggregator.aggregate(modeSamples, timeRange.buckets)));

        ClientStatsSource clientStatsSource = new ClientStatsSource(daoProvider.getRequestDao(),

                LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.bondDeadzoneSessionsLegendTitle.name()),
                LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.bondAcceleratedSessionsLegendTitle.name()),
                LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.bondBothSessionsLegendTitle.name()),
                LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.bondNotBoostedLegendTitle.name())
        );
        // The boosted sessions are the Wi-Fi session counts of the time range (wifi_session_count
        // rows, as WifiSessionDao maps them).
        List<RetryCounters> bondStats = new ArrayList<>();
        // This is the same open, query and close pattern as above; a failed query is logged and
        // leaves bondStats empty.
        try {
            ((AbstractSqlDao) clientStatsSource.db).open();
            bondStats = ((WifiSessionDao) clientStatsSource.db).selectByDateRange(timeRange.start, timeRange.end);
        } catch (SQLException e) {
            ClientStatsSource.logger.error("Error getting protected wifi sessions", e);
        } finally {
            ((AbstractSqlDao) clientStatsSource.db).close();
        }
        List<StatsAggregator.Record2> boostSamples = new ArrayList<>();
        // Each row gives three samples at its date, one per label (protected plus unprotected
        // counts); the not-boosted label passed above is not used here.
        for (RetryCounters stats : bondStats) {
            // A row with a null expiry gets timestamp 0 rather than being skipped.
            long timestamp = stats.expiry != null ? stats.expiry : 0L;
            // protected_deadzone_count + unprotected_deadzone_count
            long deadzoneSessions = stats.cancelCount + stats.retries;
            // For example, a row with cancelCount 2 and retries 3 adds a sample of 5 under the
            // prefix label.
            boostSamples.add(new StatsAggregator.Record2(clientStatsSource.prefix, deadzoneSessions, timestamp));
            // protected_boosted_count + unprotected_boosted_count
            long acceleratedSessions = stats.pendingCount + stats.successCount;
            boostSamples.add(new StatsAggregator.Record2(clientStatsSource.suffix, acceleratedSessions, timestamp));
            // protected_deadzone_accelerated_count + unprotected_deadzone_accelerated_count
            long bothSessions = stats.sentCount + stats.ackCount;
            boostSamples.add(new StatsAggregator.Record2(clientStatsSource.tag, bothSessions, timestamp));
        }
        // Each row gives three samples, so n rows yield 3n samples over the same buckets as the
        // deadzone series.
        boostEntries.addAll(ChartDataFactory.toSeries(clientStatsSource.aggregator.aggregate(boostSamples, timeRange.buckets)));

        // Both series are made cumulative only after both are fully built, and the load callback
        // fires after that.
        TimeFrameChart.accumulateSeries(deadzoneEntries);
        TimeFrameChart.accumulateSeries(boostEntries);
        ((LoadCallback) callback).onLoadComplete();
    }

    /** Byte labels are written in full. */
    @Override
    public boolean isCompact() {
        return false;
    }
}

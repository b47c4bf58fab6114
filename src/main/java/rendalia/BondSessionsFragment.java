package rendalia;

import android.os.Bundle;

import com.velledex.common.config.LocalizedTextConfig;

import app.core.agent.config.AgentInfo;
import f.g.q.j.database.DaoProvider;
import app.agent.db.mapping.AbstractSqlDao;
import app.core.agent.data.db.dao.BondStatsDao;
import app.agent.db.mapping.WifiSessionDao;
import app.core.agent.data.model.BondStats;
import app.core.agent.data.model.WifiSession;
import f.g.q.j.session.SessionManager;
import app.core.agent.data.types.bond.mode.BondMode;
import app.cache.usage.CacheBackend;
import app.core.common.DebugFlags;
import app.prefs.PreferencesApi;
import app.datausage.stats.aggregation.TimeRange;
import app.core.common.usage.model.UsageSeries;
import app.datausage.stats.source.ClientStatsSource;
import app.datausage.stats.source.ServerStatsSource;
import app.di.AppContextHolder;
import app.di.AppSubcomponent2;
import app.chart.timeframe.BaseGraphFragment;
import app.chart.timeframe.ChartDataFactory;
import app.chart.timeframe.LoadCallback;
import app.chart.timeframe.TimeFrameChart;
import l.a.e.d_2;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Chart of Wi-Fi session traffic by bond mode (data index 1) and of boosted traffic by kind (any
 * other index), each summed over time.
 */
public class BondSessionsFragment extends TimeFrameChart {

    /**
     * Only sets the time frame; the injected fields stay null until k0 runs.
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


    public final List<d_2> deadzoneEntries = new ArrayList<>();
    public final List<d_2> boostEntries = new ArrayList<>();

    @Override
    public void onActivityCreated(Bundle bundle) {
        // Set before injection, as in the other chart fragments that override k0.
        super.onActivityCreated(bundle);
        AppSubcomponent2 component = (AppSubcomponent2) AppContextHolder.INSTANCE
                .awaitContext(getContext()).getComponent();
        // Fills the four injected fields; loadAsync needs daoProvider, so it must not run before
        // this.
        component.injectDataSaverPreference(this);
    }

    @Override
    public List<d_2> getDataSets(int dataIndex) {
        // Any index other than 1 selects the boost series, so index 0 and any stray value share
        // it.
        return dataIndex == 1 ? deadzoneEntries : boostEntries;
    }

    @Override
    public d_2 getDataSet(int position, int dataIndex) {
        return dataIndex == 1 ? deadzoneEntries.get(position) : boostEntries.get(position);
    }

    @Override
    public int getDataSetCount() {
        // Counts the series picked by the current dataIndex field, not by a parameter.
        return dataIndex == 1 ? deadzoneEntries.size() : boostEntries.size();
    }

    @Override
    public boolean hasData() {
        // True if either series has points, even when the one on screen is empty.
        return !deadzoneEntries.isEmpty() || !boostEntries.isEmpty();
    }

    @Override
    public boolean usesAppLegend() {
        // Only the bond mode view shows a legend.
        return dataIndex == 1;
    }

    @Override
    public void loadAsync(BaseGraphFragment.LoadListener callback) {

        // Both series are cleared first so a reload does not append to the previous points.
        deadzoneEntries.clear();
        boostEntries.clear();
        TimeRange timeRange = ChartDataFactory.buildTimeFrame(timeFrame);

        String labelMode0And1 = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.legendTitleBondMode0And1.name());
        String labelMode2 = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.legendTitleBondMode2.name());
        String labelMode3 = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.legendTitleBondMode3.name());

        // The same three labels are read back from this source below, so each mode maps to a fixed
        // legend entry.
        ServerStatsSource serverStatsSource1 = new ServerStatsSource(daoProvider.getBodyDao(), labelMode0And1, labelMode2, labelMode3);
        List<WifiSession> sessions = new ArrayList<>();
        try {
            ((AbstractSqlDao) serverStatsSource1.dao).open();
            // On a SQLException the list stays empty and the chart just shows no sessions; the DAO
            // is closed either way.
            sessions = ((WifiSessionDao) serverStatsSource1.dao).getSessions(timeRange.start, timeRange.end);
        } catch (SQLException e) {
            ServerStatsSource.LOG.error("Error getting protected wifi sessions", e);
        } finally {
            ((AbstractSqlDao) serverStatsSource1.dao).close();
        }
        // Read once so every session in this load is compared against the same name.
        String ownName = AgentInfo.ownName;
        List<UsageSeries.Sample> modeSamples = new ArrayList<>();
        for (WifiSession session : sessions) {
            // the app's own sessions are skipped unless debugging is enabled
            boolean eligible = session != null
                    && (DebugFlags.debugEnabled || !(ownName != null && ownName.equals(session.owner)));
            if (!eligible) {
                continue;
            }
            // An ordinal outside BondMode throws here before the switch; the default branch only
            // catches constants past ordinal 3.
            BondMode bondMode = BondMode.values()[session.bondMode];
            String label;
            // Modes 0 and 1 share one legend entry, so their bytes land in the same series.
            switch (bondMode.ordinal()) {
                case 0:
                case 1:
                    label = serverStatsSource1.modeLabel0And1;
                    break;
                case 2:
                    label = serverStatsSource1.modeLabel2;
                    break;
                case 3:
                    label = serverStatsSource1.modeLabel3;
                    break;
                default:
                    ServerStatsSource.LOG.error("Unknown bond mode " + bondMode);
                    label = "Unknown";
                    break;
            }
            // Upload and download are summed, e.g. 300 up plus 700 down gives 1000 bytes for the
            // sample.
            long bytes = session.bytesUp + session.bytesDown;
            long timestamp = session.timestamp;
            modeSamples.add(new UsageSeries.Sample(label, bytes, timestamp));
        }
        deadzoneEntries.addAll(ChartDataFactory.toSeries(serverStatsSource1.aggregator.aggregate(modeSamples, timeRange.buckets)));

        ClientStatsSource clientStatsSource = new ClientStatsSource(daoProvider.getRequestDao(),

                LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.bondDeadzoneSessionsLegendTitle.name()),
                LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.bondAcceleratedSessionsLegendTitle.name()),
                LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.bondBothSessionsLegendTitle.name()),
                LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.bondNotBoostedLegendTitle.name())
        );
        List<BondStats> bondStats = new ArrayList<>();
        try {
            ((AbstractSqlDao) clientStatsSource.dao).open();
            // A query error leaves the list empty; the DAO is closed in finally either way.
            bondStats = ((BondStatsDao) clientStatsSource.dao).getStats(timeRange.start, timeRange.end);
        } catch (SQLException e) {
            ClientStatsSource.LOG.error("Error getting protected wifi sessions", e);
        } finally {
            ((AbstractSqlDao) clientStatsSource.dao).close();
        }
        List<UsageSeries.Sample> boostSamples = new ArrayList<>();
        // Each stats row gives three samples at one timestamp, one per label; the not-boosted
        // label passed above is not used here.
        for (BondStats stats : bondStats) {
            long deadzoneBytes = stats.deadzoneBytesIn + stats.deadzoneBytesOut;
            long deadzoneTimestamp = stats.timestamp;
            boostSamples.add(new UsageSeries.Sample(clientStatsSource.deadzoneLabel, deadzoneBytes, deadzoneTimestamp));
            long acceleratedBytes = stats.acceleratedBytesIn + stats.acceleratedBytesOut;
            long acceleratedTimestamp = stats.timestamp;
            boostSamples.add(new UsageSeries.Sample(clientStatsSource.acceleratedLabel, acceleratedBytes, acceleratedTimestamp));
            long bothBytes = stats.bothBytesIn + stats.bothBytesOut;
            long bothTimestamp = stats.timestamp;
            boostSamples.add(new UsageSeries.Sample(clientStatsSource.bothLabel, bothBytes, bothTimestamp));
        }
        boostEntries.addAll(ChartDataFactory.toSeries(clientStatsSource.aggregator.aggregate(boostSamples, timeRange.buckets)));

        // Run only after both series are filled, so each becomes a running total; running it twice
        // would add up sums again.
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

/*
 * Chart source for one secure Wi-Fi time frame. loadAsync reads Wi-Fi session rows and per-account
 * traffic rows for the frame's range and turns them into labelled samples. It aggregates those
 * samples into buckets and stores them as series in two lists, which the chart getters read by
 * type and data index. The @Inject fields must be filled in onActivityCreated before loadAsync
 * runs.
 */
package app.secure.wifi.chart;

import android.os.Bundle;

import com.velledex.common.config.LocalizedTextConfig;

import app.cache.usage.CacheBackend;
import l.a.e.d_2;
import app.chart.timeframe.BaseGraphFragment;
import app.chart.timeframe.ChartDataFactory;
import app.chart.timeframe.LoadCallback;
import app.chart.timeframe.TimeFrameChart;
import app.datausage.stats.StatsFilter;
import app.datausage.stats.aggregation.StatsAggregator;
import app.datausage.stats.aggregation.TimeRange;
import app.datausage.stats.source.CachedStatsSource;
import app.datausage.stats.source.UserStatsSource;
import app.di.AppContextHolder;
import app.di.AppSubcomponent2;
import app.prefs.Diagnostics;
import app.prefs.PreferencesApi;
import app.prefs.TextUtils2;
import app.setup.auth.JsonUtils;
import f.g.q.j.database.DaoProvider;
import f.g.q.j.database.AccountFileDao;
import app.agent.db.mapping.AbstractSqlDao;
import app.agent.db.mapping.WifiSessionDao;
import app.cache.stats2.ConnectionStatsView;
import app.cache.stats2.RetryCounters;
import f.g.q.j.session.SessionManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class SecureWifiChartSource extends TimeFrameChart {

    @Inject public DaoProvider wifiRepository;
    @Inject public PreferencesApi navigationHelper;
    @Inject public SessionManager connectionRepository;
    @Inject public CacheBackend statusProvider;

    /**
     * sessionItems receives the encrypted and unencrypted byte series, and dataItems receives the
     * per-SSID session series, as filled in loadAsync.
     */
    public final List<d_2> sessionItems;
    public final List<d_2> dataItems;

    /**
     * timeFrame is set straight after construction, and loadAsync reads it to build its time
     * range.
     */
    public static SecureWifiChartSource create(int timeFrame) {
        final SecureWifiChartSource secureWifiGraphSource = new SecureWifiChartSource();

        secureWifiGraphSource.timeFrame = timeFrame;
        return secureWifiGraphSource;
    }

    public SecureWifiChartSource() {
        sessionItems = new ArrayList<>();
        dataItems = new ArrayList<>();
    }

    @Override public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((AppSubcomponent2) AppContextHolder.INSTANCE.awaitContext(getContext())
                .getComponent()).injectDataSaverSetup(this);
    }

    /**
     * Type 1 selects sessionItems. Every other type value selects dataItems.
     */
    @Override public List<d_2> getDataSets(int type) {
        if (type == 1) {
            return sessionItems;
        }
        return dataItems;
    }

    /**
     * An out-of-range position throws IndexOutOfBoundsException from the list.
     */
    @Override public d_2 getDataSet(int position, int type) {
        if (type == 1) {
            return sessionItems.get(position);
        }
        return dataItems.get(position);
    }

    /**
     * Mode 0 is used for data index 1, or for data index 0 with fewer than four series. For
     * example, data index 0 with 3 series gives 0 and with 4 gives 1. Any other data index gives
     * 1.
     */
    @Override public int getLegendMode() {
        if (dataIndex == 1 || (dataIndex == 0 && dataItems.size() < 4)) {
            return 0;
        }
        return 1;
    }

    /**
     * The count is the larger of the two lists, so a caller indexing the shorter list can reach
     * past its end.
     */
    @Override public int getDataSetCount() {
        return Math.max(sessionItems.size(), dataItems.size());
    }

    @Override public boolean hasData() {
        return !sessionItems.isEmpty() || !dataItems.isEmpty();
    }

    @Override public boolean isCompact() {
        return dataIndex == 1;
    }

    /**
     * Both lists are cleared first so that a reload replaces the series instead of appending. All
     * work here runs on the calling thread before the callback fires.
     */
    @Override public void loadAsync(final BaseGraphFragment.LoadListener loadDoneCallback) {
        sessionItems.clear();
        dataItems.clear();

        final TimeRange defaultTimeRange = ChartDataFactory.buildTimeFrame(timeFrame);

        final String legendTitleDataEncrypted =
                LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.secureChartLegendTitleDataEncrypted.name());

        final String legendTitleDataUnencrypted =
                LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.secureChartLegendTitleDataUnencrypted.name());

        final String legendTitleWifiSessions =
                LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.secureChartLegendTitleWifiSessions.name());

        final CachedStatsSource legacyStats = new CachedStatsSource(
                legendTitleWifiSessions,
                wifiRepository.getRequestDao());

        List<RetryCounters> wifiSessions = new ArrayList<>();
        // The DAO is opened, queried and closed in finally. On SQLException the error is logged
        // and wifiSessions stays empty, so the session series is built from no samples.
        try {
            ((AbstractSqlDao) legacyStats.db).open();
            wifiSessions = ((WifiSessionDao) legacyStats.db).selectByDateRange(defaultTimeRange.start, defaultTimeRange.end);
        } catch (SQLException e) {
            CachedStatsSource.logger.error("Error getting protected wifi sessions", e);
        } finally {
            ((AbstractSqlDao) legacyStats.db).close();
        }

        // sessions without a usable SSID are labelled with the legend title
        final ArrayList<StatsAggregator.Record2> sessionSamples = new ArrayList<>();
        // A non-empty SSID is cut to 12 characters. Each sample takes its value from the attempts
        // count and its time from expiry.
        for (final RetryCounters session : wifiSessions) {
            final String ssid = session.name;
            final long timestamp = session.expiry;
            final String label = TextUtils2.isNotEmptyString(ssid) ? TextUtils2.truncate(ssid, 12) : legacyStats.prefix;
            final long value = session.attempts;
            sessionSamples.add(new StatsAggregator.Record2(label, value, timestamp));
        }
        // The session samples are bucketed by the frame's bucket set and go into dataItems.
        dataItems.addAll(ChartDataFactory.toSeries(
                legacyStats.aggregator.aggregate(sessionSamples, defaultTimeRange.buckets)));

        final UserStatsSource userStats = new UserStatsSource(
                legendTitleDataEncrypted,
                legendTitleDataUnencrypted,
                wifiRepository.getHeaderDao(),
                wifiRepository.getFileDao());

        final ArrayList<ConnectionStatsView> records = new ArrayList<>();
        // Each account DAO is opened and closed on its own. A failure in one is logged and the
        // loop moves on to the next.
        for (final AccountFileDao dao : userStats.accounts) {
            try {
                ((AbstractSqlDao) dao).open();
                records.addAll(dao.getStatsInRange(defaultTimeRange.start, defaultTimeRange.end));
            } catch (SQLException e) {
                UserStatsSource.logger.error("Error getting protected wifi sessions", e);
            } finally {
                ((AbstractSqlDao) dao).close();
            }
        }
        // When no account returned rows, the default stats from JsonUtils are used instead, so the
        // data series is still built.
        if (records.isEmpty()) {
            records.addAll(JsonUtils.getDefaultStats());
        }

        final String excludedKey = JsonUtils.currentSource;
        final ArrayList<StatsAggregator.Record2> dataSamples = new ArrayList<>();
        for (final ConnectionStatsView record : records) {
            // A record is kept only if it matches both the Wi-Fi-only filter and the ALL filter.
            if (!StatsFilter.WIFI_ONLY.matches(record) || !StatsFilter.ALL.matches(record)) {
                continue;
            }
            // records matching the excluded key are only shown in debug mode
            boolean include;
            if (record != null) {
                final boolean debugMode = Diagnostics.debugEnabled;
                // A null current source excludes nothing.
                final boolean excluded = excludedKey != null && excludedKey.equals(record.getStatSource());
                include = debugMode || !excluded;
            } else {
                include = false;
            }
            if (!include) {
                continue;
            }
            // Each record yields two samples with the same date: encrypted bytes in plus out under
            // the prefix title, and unencrypted bytes under the suffix title. For example, 100
            // bytes in and 50 bytes out encrypted give 150.
            final String encryptedTitle = userStats.prefix;
            final long encryptedBytes = record.getBytesInEncrypted() + record.getBytesOutEncrypted();
            dataSamples.add(new StatsAggregator.Record2(encryptedTitle, encryptedBytes, record.getDate()));
            final String unencryptedTitle = userStats.suffix;
            final long unencryptedBytesIn = record.getBytesInNonEncrypted();
            final long unencryptedBytes = record.getBytesOutNonEncrypted() + unencryptedBytesIn;
            dataSamples.add(new StatsAggregator.Record2(unencryptedTitle, unencryptedBytes, record.getDate()));
        }
        // The byte samples are bucketed the same way and go into sessionItems.
        sessionItems.addAll(ChartDataFactory.toSeries(
                userStats.aggregator.aggregate(dataSamples, defaultTimeRange.buckets)));

        // Both lists are passed through accumulateSeries after they are filled and before
        // completion is reported.
        accumulateSeries(sessionItems);
        accumulateSeries(dataItems);

        ((LoadCallback) loadDoneCallback).onLoadComplete();
    }
}

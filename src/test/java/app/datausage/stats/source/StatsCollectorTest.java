package app.datausage.stats.source;

import com.velledex.common.config.BundledConfig;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import app.agent.db.mapping.DataUsageDatabaseDefinition;
import app.agent.db.mapping.UserStatisticsDatabase;
import app.cache.stats2.ConnectionStats;
import app.datausage.stats.aggregation.StatsAggregator;
import app.datausage.stats.aggregation.StatsResult;
import app.datausage.stats.aggregation.TimeRange;
import app.datausage.stats.aggregation.UsageEntry;
import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.MoboConfigInstance;
import f.g.q.j.database.SqlDatabase;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Data usage read from the statistics database and aggregated per time frame for the charts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StatsCollectorTest {
    private static final long DAY = 86_400_000L;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private UserStatisticsDatabase userStats;

    @Before
    public void setUp() throws Exception {
        // the bundled config, as the app installs it at its first start
        BundledConfig.install(tmp);

        SqlDatabase database = new SqlDatabase(SQLiteDatabase.create(null), null, null);
        new DataUsageDatabaseDefinition().createTables(database);
        userStats = new UserStatisticsDatabase(() -> database);
    }

    @After
    public void tearDown() {
        MoboConfigInstance.reset();
    }

    private void traffic(String site, long bytes, long date) throws Exception {
        ConnectionStats row = new ConnectionStats();
        row.referrerDomain = site;
        row.statSource = "com.example.browser";
        row.date = date;
        row.bytesTotal = bytes;
        row.connType = ConnectionType.WIFI;
        row.activeNetwork = ConnectionType.WIFI;
        userStats.open();
        userStats.insert(row);
        userStats.close();
    }

    @Test
    public void usageIsTotalledPerDayForTheTopFiveSitesAndTheRest() throws Exception {
        long start = 10 * DAY;
        for (int i = 1; i <= 7; i++) {
            traffic("site" + i + ".example", i * 100L, start + 1000);
        }
        traffic("site8.example", 1000L, start + DAY + 2000);
        traffic("late.example", 9999L, start + 2 * DAY);

        StatsCollector collector = new StatsCollector(StatsCollector.ValueSource.BYTES_TOTAL,
                StatsCollector.LabelSource.BY_REFERRER, null, null, userStats);
        StatsResult result = collector.aggregate(new TimeRange(Arrays.asList(
                new StatsAggregator.Span(start, start + DAY, "day 1"),
                new StatsAggregator.Span(start + DAY, start + 2 * DAY, "day 2"))), false);

        // site8 1000, site7 700, site6 600, site5 500, site4 400; sites 3, 2 and 1 go to the rest;
        // traffic after the time frame is left out
        assertEquals(Arrays.asList("site8.example", "site7.example", "site6.example", "site5.example",
                "site4.example", StatsAggregator.otherLabel()), result.labels);
        assertEquals(Arrays.asList(0L, 700L, 600L, 500L, 400L, 600L), totals(result.series.get(0).entries));
        assertEquals(Arrays.asList(1000L, 0L, 0L, 0L, 0L, 0L), totals(result.series.get(1).entries));
    }

    private static List<Long> totals(List<UsageEntry> entries) {
        Long[] values = new Long[entries.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = entries.get(i).total;
        }
        return Arrays.asList(values);
    }
}

package app.cache.aggregate;

import com.velledex.common.config.BundledConfig;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import app.agent.db.mapping.AbstractSqlDao;
import app.agent.db.mapping.DataUsageDatabaseDefinition;
import app.agent.db.mapping.LongColumnMapper;
import app.agent.db.mapping.StatsSettings;
import app.cache.aggregate.stat.AggregationRegistry;
import app.cache.stats2.ConnectionStats;
import app.data.store.sql.DataUsageDaoProvider;
import app.net.stats.StatsCollector;
import app.prefs.OptimizationLevelValidator;
import app.prefs.PrefDefaults;
import app.prefs.SharedPreferencesStore;
import app.di.PrefStoreFactory;
import app.stats.schema.DomainStatisticTable;
import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.MoboConfigInstance;
import f.g.q.j.database.AccountFileDao;
import f.g.q.j.database.DatabaseOpenHelper;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The aggregation job: records saved the way the proxy saves them (StatsCollector.saveStatusReport),
 * drained and run as the scheduled AggregationRunnable, land in the statistics database.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataUsageAggregatorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DataUsageDaoProvider daos;

    @Before
    public void setUp() throws Exception {
        BundledConfig.install(tmp);
        Context context = RuntimeEnvironment.getApplication();
        PrefDefaults defaults = new PrefDefaults();
        SharedPreferencesStore prefs = new SharedPreferencesStore(
                new PrefStoreFactory(context).getPrefStore("aggregator_test"), defaults, new OptimizationLevelValidator(defaults));
        daos = new DataUsageDaoProvider(System::currentTimeMillis,
                new DatabaseOpenHelper(context, new DataUsageDatabaseDefinition(), null), new StatsSettings(prefs), prefs);

        // The sources ClientManager.configureDataUsage hands the aggregators
        DataUsageAggregator aggregator = DataUsageAggregator.INSTANCE;
        aggregator.dailyBytesDataSource = daos.getSqlDao();
        aggregator.domainStatisticDataSource = daos.getBodyDao();
        aggregator.trackedResourceDataSource = daos.getAccountDao();
        aggregator.userStatisticDataSource = daos.getHeaderDao();
        aggregator.monthlyStatisticDataSource = daos.getFileDao();
        aggregator.dataUsageIntermediateStorage = AggregationRegistry.INSTANCE;
        aggregator.globalConfiguration = MoboConfigInstance.get().getGlobal();
        IntermediateAggregator.INSTANCE.registry = AggregationRegistry.INSTANCE;
        IntermediateAggregator.INSTANCE.storageSource = aggregator;
        aggregator.dataUsageAggregateIntermediate = IntermediateAggregator.INSTANCE;
    }

    @After
    public void tearDown() {
        DataUsageAggregator.INSTANCE.shutdown();
        DataUsageAggregator.INSTANCE.dataUsageIntermediateStorage = null;
        IntermediateAggregator.INSTANCE.registry = null;
        IntermediateAggregator.INSTANCE.storageSource = null;
        IntermediateAggregator.INSTANCE.loaded = false;
        MoboConfigInstance.reset();
    }

    /** The arguments in the order PassThroughHandler passes them when a request ends. */
    private static void request(StatsCollector stats, long bytesOut, long bytesOutFromCache, long bytesIn,
            long bytesInFromCache) {
        stats.saveStatusReport("com.example.reader", "Reader", "http://ref.example/page", "site.example",
                "http://site.example/a.js", bytesOut, bytesOutFromCache, bytesIn, bytesInFromCache, true, false, "",
                false, ConnectionType.WIFI, "server", false, 0, "region.example", 443, false, 120L, null, null,
                0L, 0L, bytesIn, bytesOut, false, false, 0, 0L, 0, 0, 0L, 0L, 7L, ConnectionType.WIFI, false, 0,
                DomainStatisticTable.BondingMode.WIFI_BONDING_DISABLED, 0, true, false, false);
    }

    private long sum(String table, String column) throws Exception {
        AbstractSqlDao dao = (AbstractSqlDao) daos.getBodyDao();
        dao.flush();
        try {
            return (Long) dao.connection.queryFirst("select sum(" + column + ") as total from " + table, null,
                    new LongColumnMapper("total"), false);
        } finally {
            dao.close();
        }
    }

    @Test
    public void requestsOfTheProxyAreSummedIntoTheStatisticsTables() throws Exception {
        StatsCollector stats = new StatsCollector();
        request(stats, 300, 0, 5000, 0);
        request(stats, 0, 200, 0, 1000);

        new AggregationRunnable(IntermediateAggregator.INSTANCE, stats.getReportsByType()).run();

        assertEquals(6500, sum("user_statistics", "bytes_total"));
        assertEquals(1200, sum("user_statistics", "bytes_from_cache_total"));
        assertEquals(2, sum("user_statistics", "requests_total"));
        assertEquals(6000, sum("domain_statistic", "bytes_in_total"));
        assertEquals(500, sum("domain_statistic", "bytes_out_total"));
        assertEquals(1000, sum("domain_statistic", "bytes_in_from_cache"));
        assertEquals(200, sum("domain_statistic", "bytes_out_from_cache"));
        assertEquals(1, sum("domain_statistic", "requests_served_from_cache"));
        assertEquals(7, sum("domain_statistic", "network_access_point_id"));
        assertEquals(1000, sum("daily_domain_statistic", "bytes_from_cache"));

        // A second pass with more traffic of the same key adds onto the same rows
        request(stats, 100, 0, 900, 0);
        new AggregationRunnable(IntermediateAggregator.INSTANCE, stats.getReportsByType()).run();
        assertEquals(7500, sum("user_statistics", "bytes_total"));
        assertEquals(1, sum("user_statistics", "1"));
        assertEquals(6900, sum("domain_statistic", "bytes_in_total"));
        assertEquals(7, sum("domain_statistic", "network_access_point_id"));
    }

    @Test
    public void closedConnectionsOfOneKeyAddOntoOneDomainRow() throws Exception {
        StatsCollector stats = new StatsCollector();
        for (int pass = 0; pass < 2; pass++) {
            stats.logStatus("10.0.0.2", "region", "region.example", "site.example", "ap", true, "tcp", false,
                    ConnectionType.CELLULAR, "client", 0, "server.example", 443, 7L, 0);
            stats.clearReports();
            new AggregationRunnable(IntermediateAggregator.INSTANCE, stats.getReportsByType()).run();
        }
        assertEquals(1, sum("domain_statistic", "1"));
        assertEquals(2, sum("domain_statistic", "open_connections_count"));
    }

    @Test
    public void userRowsOlderThanTheConfiguredWeeksFoldIntoMonthlyRows() throws Exception {
        Calendar month = Calendar.getInstance();
        month.add(Calendar.WEEK_OF_YEAR, -(MoboConfigInstance.get().getGlobal().getUserStatisticsWeeks() + 6));
        AccountFileDao users = daos.getHeaderDao();
        users.open();
        for (int day : new int[] {3, 4}) {
            month.set(Calendar.DAY_OF_MONTH, day);
            ConnectionStats row = new ConnectionStats();
            row.referrerDomain = "site.example";
            row.statSource = "com.example.reader";
            row.connType = ConnectionType.WIFI;
            row.activeNetwork = ConnectionType.WIFI;
            row.date = month.getTimeInMillis();
            row.bytesTotal = 1000 * day;
            row.requests = day;
            users.insert(row);
        }
        users.close();

        DataUsageAggregator.INSTANCE.aggregateStats();

        assertEquals(0, sum("user_statistics", "1"));
        assertEquals(7000, sum("monthly_statistics", "bytes_total"));
        assertEquals(7, sum("monthly_statistics", "requests_total"));
    }
}

package app.agent.db.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.vpn.FreshStart;

import app.cache.aggregate.DataUsageAggregator;
import app.cache.manager.ClientManager;
import app.cache.manager.ReportManager;
import app.core.engine.component.VpnComponentImpl;
import app.net.stats.StatsCollector;
import app.net.stats.StatsReporter;
import app.stats.schema.DomainStatisticTable;
import f.g.q.j.database.DaoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Traffic into the statistics databases as the app joins it: the component's collector (the one
 * the VPN service and proxy report to) gathers a request, the cache manager's configureDataUsage
 * wires the aggregator to the component's DAO provider, and the stats report lands in its tables.
 */
@RunWith(RobolectricTestRunner.class)
public class StatsDatabaseFlowTest {

    private static long sum(DaoProvider daos, String table, String column) throws Exception {
        AbstractSqlDao dao = (AbstractSqlDao) daos.getBodyDao();
        // Pending writes are flushed first so the sum sees every row written so far.
        dao.flush();
        Long total = (Long) dao.connection.queryFirst("select sum(" + column + ") as total from " + table, null,
                new LongColumnMapper("total"), false);
        // SUM over no rows is null in SQL, so an empty table counts as 0.
        return total == null ? 0 : total;
    }

    @Test
    public void aRequestOfTheProxyIsAggregatedIntoTheComponentsStatisticsTables() throws Exception {
        VpnComponentImpl component = (VpnComponentImpl) FreshStart.run().component;
        DaoProvider daos = component.dataUsageDataSourceFactoryProvider.get();
        StatsCollector stats = (StatsCollector) component.statHandlerProvider.get();
        ClientManager manager = (ClientManager) ((ReportManager) component.clientControllerProvider.get()).createCacheManager();
        // The manager gets the same collector this test reports through, so configureDataUsage
        // wires that one.
        manager.statHandler = stats;
        manager.configureDataUsage(null);
        try {
            // The aggregator must write to the component's body DAO, or the sums below would read
            // a different database.
            assertSame(daos.getBodyDao(), DataUsageAggregator.INSTANCE.domainStatisticDataSource);
            // The baseline is taken first, so rows already in the table don't affect the check.
            long before = sum(daos, "domain_statistic", "bytes_in_total");

            // the arguments in the order PassThroughHandler passes them when a request ends
            stats.saveStatusReport("com.example.reader", "Reader", "http://ref.example/page", "site.example",
                    "http://site.example/a.js", 300, 0, 5000, 0, true, false, "",
                    false, ConnectionType.WIFI, "server", false, 0, "region.example", 443, false, 120L, null, null,
                    0L, 0L, 5000, 300, false, false, 0, 0L, 0, 0, 0L, 0L, 7L, ConnectionType.WIFI, false, 0,
                    DomainStatisticTable.BondingMode.WIFI_BONDING_DISABLED, 0, true, false, false);
            ((StatsReporter) stats.reporter).reportStats();

            // The report may land later, so the sum is polled for up to 10 seconds instead of read
            // once.
            long deadline = System.currentTimeMillis() + 10_000;
            while (sum(daos, "domain_statistic", "bytes_in_total") == before && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            // Exactly the 5000 bytes reported above must be added, no more.
            assertEquals(before + 5000, sum(daos, "domain_statistic", "bytes_in_total"));
        } finally {
            // The aggregator is a shared singleton; shutting it down keeps later tests from
            // inheriting it.
            stats.setRetryCount(0);
            DataUsageAggregator.INSTANCE.shutdown();
        }
    }
}

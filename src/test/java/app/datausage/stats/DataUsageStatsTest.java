package app.datausage.stats;

import com.velledex.common.config.BundledConfig;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import app.agent.db.mapping.DataUsageDatabaseDefinition;
import app.agent.db.mapping.DomainStatisticDao;
import app.agent.db.mapping.StatsSettings;
import app.agent.db.mapping.WifiSessionDao;
import app.cache.stats2.ConnectionMetrics;
import app.cache.stats2.ConnectionStats;
import app.data.store.sql.DataUsageDaoProvider;
import app.db.jdbc.RowValues;
import app.ordering.SeriesUpdateListener;
import app.prefs.TransferStats;
import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.MoboConfigInstance;
import f.g.q.j.database.AccountFileDao;
import f.g.q.j.database.DatabaseOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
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

/** The feature statistics read from the user, monthly and Wi-Fi session records. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataUsageStatsTest {
    private static final long DAY = 86_400_000L;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DataUsageDaoProvider daos;
    private DataUsageStats stats;

    @Before
    public void setUp() throws Exception {
        BundledConfig.install(tmp);
        Context context = RuntimeEnvironment.getApplication();
        daos = new DataUsageDaoProvider(System::currentTimeMillis,
                new DatabaseOpenHelper(context, new DataUsageDatabaseDefinition(), null), new StatsSettings(null), null);
        stats = new SeriesUpdateListener(daos.getHeaderDao(), daos.getFileDao(), daos.getBodyDao(), daos.getAccountDao(),
                daos.getCookieDao(), null, daos.getRequestDao(), null, null, null, null, context, null);
    }

    @After
    public void tearDown() {
        MoboConfigInstance.reset();
    }

    private static void traffic(AccountFileDao dao, ConnectionType network, long encrypted, long plain,
            long blocked, long date) throws Exception {
        ConnectionStats row = new ConnectionStats();
        row.referrerDomain = "site.example";
        row.statSource = "com.example.browser";
        row.date = date;
        row.connType = network;
        row.activeNetwork = network;
        row.bytesInEncrypted = encrypted;
        row.bytesInNonEncrypted = plain;
        row.requestsBlocked = blocked;
        dao.open();
        dao.insert(row);
        dao.close();
    }

    @Test
    public void blockedRequestsAndProtectedWifiBytesAreCountedForTheRange() throws Exception {
        long now = System.currentTimeMillis();
        traffic(daos.getHeaderDao(), ConnectionType.WIFI, 300, 150, 2, now - 1000);
        traffic(daos.getHeaderDao(), ConnectionType.CELLULAR, 1000, 0, 1, now - 1000);
        traffic(daos.getHeaderDao(), ConnectionType.WIFI, 5000, 0, 8, now - 30 * DAY);
        traffic(daos.getFileDao(), ConnectionType.WIFI, 0, 0, 4, now - 1000);

        assertEquals(7, stats.blockedCount(7));
        // Wi-Fi only: the cellular row and the older row stay out
        assertEquals(450, stats.computeProtectedBytes(7));
    }

    @Test
    public void securedWifiSessionsOfTheRangeAreShown() throws Exception {
        long now = System.currentTimeMillis();
        WifiSessionDao sessions = (WifiSessionDao) daos.getRequestDao();
        sessions.open();
        for (long[] row : new long[][] {{now - DAY, 3}, {now - 2 * DAY, 2}, {now - 40 * DAY, 9}}) {
            RowValues values = new RowValues();
            values.put("ssid", "cafe");
            values.put("date", row[0]);
            values.put("secured_count", (int) row[1]);
            sessions.connection.insert("wifi_session_count", values);
        }
        sessions.close();

        assertEquals("5", stats.buildSecureStat(7, now - 60 * DAY, new String[] {"B", "KB", "MB", "GB"}).mainValue);
    }

    @Test
    public void rowsOfOneDomainOnTwoNetworksMakeOneEntry() throws Exception {
        DomainStatisticDao domains = (DomainStatisticDao) daos.getBodyDao();
        domains.open();
        for (ConnectionType network : new ConnectionType[] {ConnectionType.WIFI, ConnectionType.CELLULAR}) {
            ConnectionMetrics row = new ConnectionMetrics();
            row.statSource = "site.example";
            row.connType = network;
            row.serverRegion = "PROXY";
            row.networkTime = 100;
            domains.insertStatistic(row);
        }
        domains.close();

        List<TransferStats> entries = stats.addDomainStats(new ArrayList<TransferStats>(), new HashMap<String, TransferStats>());
        assertEquals(1, entries.size());
        assertEquals(200, entries.get(0).readTime);
    }
}

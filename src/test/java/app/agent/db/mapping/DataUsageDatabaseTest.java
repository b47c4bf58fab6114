package app.agent.db.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import app.cache.stats2.ConnectionStats;
import com.velledex.agent.messaging.model.ConnectionType;
import app.cache.stats2.ConnectionStatsView;
import app.cache.stats2.RetryCounters;
import app.datausage.stats.StatsFilter;
import app.db.jdbc.RowValues;
import f.g.q.j.database.SqlDatabase;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The statistics database: schema, traffic rows written and read back, Wi-Fi sessions, repair. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataUsageDatabaseTest {
    private SqlDatabase database;
    private final DataUsageDatabaseDefinition definition = new DataUsageDatabaseDefinition();

    @Before
    public void createSchema() throws Exception {
        database = new SqlDatabase(SQLiteDatabase.create(null), null, null);
        definition.createTables(database);
    }

    @Test
    public void userStatisticsAreWrittenAndSummedForTheCharts() throws Exception {
        UserStatisticsDatabase dao = new UserStatisticsDatabase(() -> database);
        dao.open();
        long now = System.currentTimeMillis();
        ConnectionStats row = new ConnectionStats();
        row.referrerDomain = "news.example";
        row.statSource = "com.example.browser";
        row.date = now;
        row.connType = ConnectionType.CELLULAR;
        row.activeNetwork = ConnectionType.CELLULAR;
        row.bytesTotal = 1500;
        row.bytesInEncrypted = 400;
        row.bytesOutEncrypted = 100;
        row.requestsBlocked = 3;
        dao.insert(row);

        StatsFilter.NameFilter all = new StatsFilter.NameFilter(null, null);
        List<ConnectionStatsView> rows = dao.getStatsBetween(now - 1000, now + 1000);
        assertEquals(1, rows.size());
        assertEquals("news.example", rows.get(0).getReferrerDomain());
        assertEquals(1500, dao.sumTotalBytes(now - 1000, now + 1000, all));
        assertEquals(500, dao.sumEncryptedBytes(now - 1000, now + 1000, all));
        assertEquals(3, dao.sumRequestsBlocked(now - 1000, now + 1000, all));
        assertEquals(0, dao.sumTotalBytes(now + 1000, now + 2000, all));
        dao.close();
    }

    @Test
    public void wifiSessionsAreFoundBySsidAndUpdated() throws Exception {
        WifiSessionDao dao = new WifiSessionDao(() -> database);
        dao.open();
        RowValues values = new RowValues();
        values.put("ssid", "cafe");
        values.put("date", 86_400_000L);
        values.put("secured_count", 1);
        values.put("unsecured_count", 2);
        database.insert("wifi_session_count", values);

        List<RetryCounters> found = dao.selectBySsidAndDateRange("cafe", 86_400_000L, 86_400_000L);
        assertEquals(1, found.size());
        assertEquals(1, found.get(0).attempts);
        assertEquals(2, found.get(0).failures);

        assertEquals(1, dao.updateSessionCounts("cafe", 5, 6, 1, 0, 0, 0, 0, 0, 86_400_000L, 0));
        RetryCounters updated = dao.selectBySsidAndDateRange("cafe", 0, 86_400_000L).get(0);
        assertEquals(5, updated.attempts);
        assertEquals(1, updated.pendingCount);
        assertTrue(dao.selectBySsidAndDateRange("home", 0, Long.MAX_VALUE).isEmpty());
    }

    @Test
    public void schemaCheckAddsColumnsThatAreMissing() throws Exception {
        assertTrue(definition.isValid(database));

        SqlDatabase old = new SqlDatabase(SQLiteDatabase.create(null), null, null);
        for (app.db.schema.TableSchema table : definition.getTableDefinitions()) {
            if (!table.getTableName().equals("wifi_session_count")) {
                old.executeScript(table.toString());
            }
        }
        old.executeScript("create table wifi_session_count(_id integer primary key autoincrement, ssid text not null, date integer not null)");
        assertFalse(definition.isValid(old));
        old.executeScript("select unprotected_deadzone_accelerated_count from wifi_session_count");
        assertTrue(definition.isValid(old));
    }
}

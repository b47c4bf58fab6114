package app.agent.db.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.cache.model.CacheFileKey;
import app.cache.stats2.ConnectionMetrics;
import app.cache.stats2.ConnectionStats;
import app.cache.stats2.ConnectionStatsView;
import app.cache.stats2.RepeatResponseStats;
import app.cache.stats2.RetryCounters;
import app.data.store.sql.DataUsageDaoProvider;
import app.datausage.stats.StatsFilter;
import app.db.jdbc.RowValues;
import app.db.schema.TableSchema;
import com.velledex.agent.messaging.model.ConnectionType;
import f.g.q.j.database.AccountFileDao;
import f.g.q.j.database.DaoProvider;
import f.g.q.j.database.DatabaseOpenHelper;
import f.g.q.j.database.SqlDatabase;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The statistics database: created on first use, rows written and read back, upgraded, repaired. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataUsageDatabaseTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final DataUsageDatabaseDefinition definition = new DataUsageDatabaseDefinition();

    private DaoProvider daos() {
        return new DataUsageDaoProvider(System::currentTimeMillis,
                new DatabaseOpenHelper(context, definition, null), new StatsSettings(null), null);
    }

    @Test
    public void userStatisticsAreWrittenAndSummedForTheCharts() throws Exception {
        AccountFileDao dao = daos().getHeaderDao();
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
    public void deletingLookupKeysOfOneAccountKeepsTheOtherAccountsFiles() throws Exception {
        DatabaseOpenHelper helper = new DatabaseOpenHelper(context, new CacheUsageSchema(), null);
        AccountSortedFileDao files = new AccountSortedFileDao(
                () -> new SqlDatabase(helper.getWritableDatabase(), null, helper));
        files.open();
        for (int account : new int[] {1, 2}) {
            files.upsertFile(account, new CacheFileKey("a", 10L, 1L));
            files.upsertFile(account, new CacheFileKey("b", 10L, 2L));
        }
        files.deleteByLookupKeys(1, Arrays.asList("a", "b"));
        assertEquals(0, files.countFiles(1));
        assertEquals(2, files.countFiles(2));
        files.close();
    }

    @Test
    public void monthlyRowKeepsItsFieldsThroughTheBuiltUpdate() throws Exception {
        AccountFileDao monthly = daos().getFileDao();
        monthly.open();
        ConnectionStats row = new ConnectionStats();
        row.referrerDomain = "news.example";
        row.statSource = "com.example.browser";
        row.date = System.currentTimeMillis();
        row.connType = ConnectionType.CELLULAR;
        row.activeNetwork = ConnectionType.WIFI;
        monthly.insert(row);
        monthly.execSql(monthly.buildUpdateQuery(monthly.getAllStats().get(0)));
        ConnectionStatsView updated = monthly.getAllStats().get(0);
        assertEquals(ConnectionType.CELLULAR, updated.getConnType());
        assertNull(updated.getServerRegionHost());
        monthly.close();
    }

    @Test
    public void wifiSessionsAreFoundBySsidAndUpdated() throws Exception {
        WifiSessionDao dao = (WifiSessionDao) daos().getRequestDao();
        dao.open();
        RowValues values = new RowValues();
        values.put("ssid", "cafe");
        values.put("date", 86_400_000L);
        values.put("secured_count", 1);
        values.put("unsecured_count", 2);
        dao.connection.insert("wifi_session_count", values);

        List<RetryCounters> found = dao.selectBySsidAndDateRange("cafe", 86_400_000L, 86_400_000L);
        assertEquals(1, found.size());
        assertEquals(1, found.get(0).attempts);
        assertEquals(2, found.get(0).failures);

        assertEquals(1, dao.updateSessionCounts("cafe", 5, 6, 1, 0, 0, 0, 0, 0, 86_400_000L, 0));
        RetryCounters updated = dao.selectBySsidAndDateRange("cafe", 0, 86_400_000L).get(0);
        assertEquals(5, updated.attempts);
        assertEquals(1, updated.pendingCount);
        assertTrue(dao.selectBySsidAndDateRange("home", 0, Long.MAX_VALUE).isEmpty());
        dao.close();
    }

    @Test
    public void domainTrafficAndRepeatedResponsesAreStoredAndReadBack() throws Exception {
        DaoProvider daos = daos();
        DomainStatisticDao domains = (DomainStatisticDao) daos.getBodyDao();
        domains.open();
        ConnectionMetrics metrics = new ConnectionMetrics();
        metrics.statSource = "cdn.example";
        metrics.referrerDomain = "com.example.browser";
        metrics.connType = ConnectionType.WIFI;
        metrics.serverRegion = "VPN";
        metrics.networkTime = 2000;
        metrics.cacheBytes = 700;
        domains.insertStatistic(metrics);
        List<ConnectionMetrics> stored = domains.getByDomain("cdn.example");
        assertEquals(1, stored.size());
        assertEquals(2000, stored.get(0).networkTime);
        assertEquals(700, stored.get(0).cacheBytes);
        domains.close();

        ResponseHashDao hashes = (ResponseHashDao) daos.getCookieDao();
        hashes.open();
        hashes.storeResponse(7, "cdn.example", "news.example", " ABC123 ", 300);
        hashes.storeResponse(7, "cdn.example", "news.example", "abc123", 300);
        hashes.storeResponse(7, "cdn.example", "news.example", "other", 50);
        RepeatResponseStats repeated = hashes.connection.queryFirst(
                "select a.account_uid, sum(a.dup_count) as total_count, sum(a.response_size_total) as total_bytes from"
                        + " (select h.account_uid, h.response_size, r.hash_id, count(r.hash_id) as dup_count,"
                        + " count(r.hash_id) * h.response_size as response_size_total from response_hash_request r"
                        + " join response_hash h on r.hash_id=h._id where h.account_uid=? group by r.hash_id"
                        + " having count(r.hash_id) > 1) a group by a.account_uid",
                new String[] {"7"}, new ResponseHashDao.AccountTotalsMapper(), false);
        assertEquals(2, repeated.repeatResponseTotalCount);
        assertEquals(600, repeated.repeatResponseTotalBytes);
        hashes.close();
    }

    @Test
    public void olderDatabaseIsUpgradedKeepingItsRows() throws Exception {
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("datausage.db"), null);
        SqlDatabase oldDb = new SqlDatabase(old, null, null);
        for (TableSchema table : definition.getTableDefinitions()) {
            if (!table.getTableName().equals("wifi_session_count")) {
                definition.createTable(oldDb, table);
            }
        }
        // the Wi-Fi table as it was before version 58: no boosted counts
        old.execSQL("create table wifi_session_count(_id integer primary key autoincrement, ssid text not null,"
                + " date integer not null, secured_count integer not null default 0, unsecured_count integer not null default 0,"
                + " posted_to_mmc integer not null default 0, attempt_post_to_mmc_date integer not null default 0,"
                + " protected_deadzone_count integer not null default 0, unprotected_deadzone_count integer not null default 0,"
                + " protected_deadzone_accelerated_count integer not null default 0,"
                + " unprotected_deadzone_accelerated_count integer not null default 0)");
        old.execSQL("insert into wifi_session_count (ssid, date, secured_count) values ('cafe', 5, 4)");
        old.setVersion(57);
        old.close();

        WifiSessionDao dao = (WifiSessionDao) daos().getRequestDao();
        dao.open();
        RetryCounters kept = dao.selectBySsidAndDateRange("cafe", 5, 5).get(0);
        assertEquals(4, kept.attempts);
        assertEquals(0, kept.pendingCount);
        assertEquals(1, dao.updateSessionCounts("cafe", 4, 0, 2, 3, 0, 0, 0, 0, 5, 0));
        dao.close();
    }

    @Test
    public void schemaCheckAddsColumnsThatAreMissing() throws Exception {
        SqlDatabase db = new SqlDatabase(SQLiteDatabase.create(null), null, null);
        for (TableSchema table : definition.getTableDefinitions()) {
            if (!table.getTableName().equals("wifi_session_count")) {
                db.executeScript(table.toString());
            }
        }
        db.executeScript("create table wifi_session_count(_id integer primary key autoincrement, ssid text not null, date integer not null)");
        assertFalse(definition.isValid(db));
        db.executeScript("select unprotected_deadzone_accelerated_count from wifi_session_count");
        assertTrue(definition.isValid(db));
    }
}

package com.velledex.cacheengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.velledex.cacheengine.vpn.VpnApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.cache.stats2.ConnectionStats;
import app.core.engine.component.VpnComponentImpl;
import f.g.q.j.database.AccountFileDao;
import com.velledex.agent.messaging.model.ConnectionType;

/**
 * The two content providers, reached by their manifest authorities under the real application:
 * the statistics provider answers from the data usage database, the event notification provider
 * keeps the packages that register for blocked-access notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineContentProvidersTest {

    /**
     * Each test instance gets these from the real application, so the providers resolve through
     * their manifest authorities.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Test
    public void statisticsProviderSumsTheForwardedBytes() throws Exception {
        VpnComponentImpl component = (VpnComponentImpl) ((VpnApplication) app).component;
        AccountFileDao dao = component.dataUsageDataSourceFactoryProvider.get().getHeaderDao();
        // The dao is opened for the insert and closed before the provider is queried.
        dao.open();
        ConnectionStats row = new ConnectionStats();
        row.referrerDomain = "news.example";
        row.statSource = "com.example.browser";
        // The row is dated one minute back, so it is part of current usage.
        row.date = System.currentTimeMillis() - 60_000;
        row.connType = ConnectionType.CELLULAR;
        row.activeNetwork = ConnectionType.CELLULAR;
        row.bytesInEncrypted = 400;
        row.bytesOutEncrypted = 100;
        dao.insert(row);
        dao.close();

        try (Cursor cursor = resolver.query(Uri.parse("content://com.velledex.cacheengine.statistics/total_bytes_in_out_forwarded"),
                null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The total is 400 encrypted bytes in plus 100 out, giving 500. This holds only if
            // this row is the table's only traffic.
            assertEquals(500, cursor.getLong(cursor.getColumnIndexOrThrow("total_traffic")));
        }
    }

    @Test
    public void statisticsProviderNamesTheDomainOfEachDaysUsage() throws Exception {
        VpnComponentImpl component = (VpnComponentImpl) ((VpnApplication) app).component;
        AccountFileDao dao = component.dataUsageDataSourceFactoryProvider.get().getHeaderDao();
        dao.open();
        // One minute back and two days back (2 × 86,400,000 ms = 172,800,000 ms) always fall on
        // different days, and both are inside the last week.
        for (long date : new long[] {System.currentTimeMillis() - 60_000, System.currentTimeMillis() - 2 * 86_400_000L}) {
            ConnectionStats row = new ConnectionStats();
            row.referrerDomain = "video.example";
            row.statSource = "com.example.player";
            row.date = date;
            row.connType = ConnectionType.WIFI;
            row.activeNetwork = ConnectionType.WIFI;
            row.bytesTotal = 2000;
            dao.insert(row);
        }
        dao.close();

        // the last week's usage, one row per app, site and day
        try (Cursor cursor = resolver.query(Uri.parse("content://com.velledex.cacheengine.statistics/daily"),
                null, null, null, null)) {
            // Only this source's rows are counted, so rows from other apps do not affect the
            // check.
            int videoDays = 0;
            while (cursor.moveToNext()) {
                if ("com.example.player".equals(cursor.getString(cursor.getColumnIndexOrThrow("source")))) {
                    assertEquals("video.example", cursor.getString(cursor.getColumnIndexOrThrow("domain")));
                    videoDays++;
                }
            }
            // Two days of usage give two rows, and each names the domain.
            assertEquals(2, videoDays);
        }
    }

    @Test
    public void eventNotificationProviderRegistersAndUnregistersPackages() {
        Uri base = Uri.parse("content://com.velledex.cacheengine.eventnotification/");
        ContentValues values = new ContentValues();
        values.put("package", "com.example.browser");
        // The appended path segment picks register or unregister. The package name travels under
        // the "package" key.
        resolver.update(Uri.withAppendedPath(base, "NOTIFICATION_REGISTER"), values, null, null);
        VpnComponentImpl component = (VpnComponentImpl) ((VpnApplication) app).component;
        // The registration is checked through the component's event notification manager, not
        // through the provider.
        assertTrue(component.eventNotificationManagerProvider.get().getEntries().contains("com.example.browser"));

        resolver.update(Uri.withAppendedPath(base, "NOTIFICATION_UNREGISTER"), values, null, null);
        // Sending the same values to the unregister path removes the package again.
        assertFalse(component.eventNotificationManagerProvider.get().getEntries().contains("com.example.browser"));
    }
}

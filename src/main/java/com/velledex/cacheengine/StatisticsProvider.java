/*
 * Exposes traffic and savings statistics from the app's database as read-only cursors, chosen by
 * the last segment of the query URI. Each query first injects the DAO, session and preference
 * dependencies through the application component, then builds a SeriesUpdateListener over them for
 * the list queries. The daily, weekly and monthly paths return one row per TransferStats entry,
 * while the two total paths return a single summary row. Every cursor uses the same nine-column
 * layout.
 */
package com.velledex.cacheengine;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import app.prefs.PreferencesApi;
import app.prefs.TransferStats;
import app.logging.LoggerProvider;
import app.di.AppSubcomponent;
import app.di.AppContextHolder;
import app.di.DefaultDirectoryReaderFactory;
import app.ordering.SeriesUpdateListener;
import app.cache.usage.CacheBackend;
import app.account.store.AccountManager;
import app.account.store.PreferencesManager;
import f.g.q.j.database.DaoProvider;
import f.g.q.j.database.SessionProvider;
import f.g.q.j.database.AccountFileDao;
import f.g.q.j.session.SessionManager;
import app.setup.auth.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Only query returns data; delete and update report 0 rows and insert and getType return null.
 */
public class StatisticsProvider extends ContentProvider {
       public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(StatisticsProvider.class.getSimpleName());

    /**
     * Column layout shared by every cursor; a row fills the columns it does not use with -1 or an
     * empty string.
     */
    public static final String[] columns = {"source","domain","timestamp","saving","optimization_level","server_region_host","server_region_port","total_traffic","protected_wifis"};

    /**
     * These fields stay null until the first query, because onCreate injects nothing and query
     * injects on each call.
     */
    @Inject
    public DaoProvider statsSource;
    @Inject
    public SessionProvider statsFactory;
    @Inject public SessionManager prefsProvider;
    @Inject
    public PreferencesApi timer;
    @Inject
    public CacheBackend wifiInfo;


	@Override
	public int delete(Uri arg0, String arg1, String[] arg2) {
		return 0;
	}

	@Override
	public String getType(Uri arg0) {
		return null;
	}

	@Override
	public Uri insert(Uri arg0, ContentValues arg1) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {



		String uriPath = uri.getLastPathSegment();

        // Waits for the context holder to supply a context, then fills the injected fields; this
        // runs on every query, before the null check below reads them.
        AppSubcomponent sub = (AppSubcomponent) AppContextHolder.INSTANCE.awaitContext(getContext().getApplicationContext()).getComponent();
        sub.injectStatisticsProvider(this);

        PreferencesManager preferencesManager = null;
        AccountManager accountManager = null;

        // A RuntimeException from either getter nulls the account manager, while the preferences
        // manager keeps whatever was assigned before the failure, so both may reach
        // SeriesUpdateListener as null.
        try
        {
            preferencesManager = prefsProvider.getPreferencesManager();
            accountManager = prefsProvider.getAccountManager();
        }
        catch (RuntimeException e)
        {
            // The account manager stays null when it cannot be obtained
            accountManager = null;
        }


        List<TransferStats> dataList = new ArrayList<TransferStats>();

		// Without the injected DAOs every path falls through to an empty cursor with only the
		// column header.
		if (statsSource != null && statsFactory != null) {
			AccountFileDao trafficDao = statsSource.getHeaderDao();
			SeriesUpdateListener seriesHelper = new SeriesUpdateListener(trafficDao,statsSource.getFileDao(), statsSource.getBodyDao(), statsSource.getAccountDao(), statsSource.getCookieDao(), statsFactory.getSession(), statsSource.getRequestDao(),preferencesManager, accountManager,new DefaultDirectoryReaderFactory(), timer, getContext(), wifiInfo);
			// Path segments are compared case-insensitively; an unknown segment also yields the
			// empty cursor.
			if("daily".equalsIgnoreCase(uriPath)){
				dataList= seriesHelper.collectDailyStats();
			} else if ("weekly".equalsIgnoreCase(uriPath)) {
				dataList = seriesHelper.getMonthlyStats();
			} else if ("monthly".equalsIgnoreCase(uriPath)) {
				// This branch fills dataList in place instead of replacing it.
				seriesHelper.gatherTopSavers(dataList);
            } else if ("total_bytes_in_out_forwarded".equalsIgnoreCase(uriPath)) {
                long totalBytes = trafficDao.updateBytesInOutServer();
                // Single summary row: only total_traffic carries the value, so a total of 5000
                // gives "", "", -1, -1, -1, "", "", 5000, -1.
                MatrixCursor newCursor = new MatrixCursor(columns);
                Object[] data = new Object[columns.length];
                data[0] = "";
                data[1] = "";
                data[2] = -1;
                data[3] = -1;
                data[4] = -1;
                data[5] = "";
                data[6] = "";
                data[7] = totalBytes;
                data[8] = -1;
                newCursor.addRow(data);

                return newCursor;
            } else if ("total_wifis_protected".equalsIgnoreCase(uriPath)) {
                Integer wifiType;
                try {
                    // The selection string is read as a day count, not as SQL; a value such as
                    // "abc" falls back to null, the all-time count.
                    wifiType = selection !=null ? Integer.parseInt(selection) : null;
                } catch (NumberFormatException e) {
                    wifiType = null;
                }
                // The protected (secured) Wi-Fi sessions, counted as UIHelper.updateWifiSessionCounts
                // counts them: over the last wifiType days, or all time when null.
                long protectedWifis = JsonUtils.loadCounters(statsSource.getRequestDao(), wifiType, logger).rxBytesA;
                MatrixCursor newCursor = new MatrixCursor(columns);
                Object[] data = new Object[columns.length];
                data[0] = "";
                data[1] = "";
                data[2] = -1;
                data[3] = -1;
                data[4] = -1;
                data[5] = "";
                data[6] = "";
                data[7] = -1;
                // Only protected_wifis carries the count here; total_traffic stays -1.
                data[8] = protectedWifis;
                newCursor.addRow(data);

                return newCursor;
            }
		}

		MatrixCursor newCursor = new MatrixCursor(columns);

		// One array is reused and all nine elements are overwritten for each row.
		Object[] data = new Object[columns.length];
		for (int i = 0; i < dataList.size(); i++) {
			TransferStats point = dataList.get(i);
			data[0] = point.address;
			data[1] = point.version;
			data[2] = point.lookupTime;
			data[3] = point.getElapsedTime();
			data[4] = point.port;
			data[5] = point.token;
			data[6] = point.priority;
			data[7] = point.startTime;
            // List rows never carry a protected Wi-Fi count.
            data[8] = -1;
			newCursor.addRow(data);
		}

		return newCursor;
	}

	@Override
	public int update(Uri arg0, ContentValues arg1, String arg2, String[] arg3) {
		return 0;
	}

}

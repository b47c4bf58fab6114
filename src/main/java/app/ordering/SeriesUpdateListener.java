/*
 * Adds a connection entry's byte count into per-usage chart series, extending DataUsageStats. Both
 * constructors pass every dependency except the Context to the superclass, the shorter one with
 * enabled set to true, and keep the Context in a public field. updateEntry attaches a zero-filled
 * series to any usage whose payload is null. For usages matching the entry's stat source, it
 * raises each point from pos on by the entry's effective bytes.
 */
package app.ordering;

import android.content.Context;

import app.prefs.PreferencesApi;
import app.prefs.TransferStats;
import app.datausage.stats.DataUsageStats;
import f.g.q.j.database.AccountFileDao;
import f.g.q.j.database.AccountFileStore;
import f.g.q.j.database.CombinedDb;
import f.g.q.j.database.ResponseHashStore;
import f.g.q.j.database.ResponseStore;
import f.g.q.j.database.SessionHandle;
import app.cache.stats2.ConnectionStatsView;
import app.account.store.AccountManager;
import app.account.store.PreferencesManager;
import app.cache.reader.ReaderFactory;
import app.cache.usage.CacheBackend;
import org.achartengine.model.XYSeries;

import java.util.List;

public class SeriesUpdateListener extends DataUsageStats
{
	public Context context;

	public SeriesUpdateListener(AccountFileDao debugDaoApp,
	                            AccountFileDao debugDaoUri,
	                            ResponseStore storeApp,
	                            AccountFileStore storeUri,
	                            ResponseHashStore storeContent,
	                            SessionHandle sessionIdApp,
	                            CombinedDb appsDataUsage,
	                            PreferencesManager appsContentUsage,
	                            AccountManager appsLimits,
	                            ReaderFactory appsPermissions,
	                            PreferencesApi wifiUsage,
	                            Context context,
	                            CacheBackend cacheBackend)
	{
		this(debugDaoApp,
				debugDaoUri,
				storeApp,
				storeUri,
				storeContent,
				sessionIdApp,
				appsDataUsage,
				appsContentUsage,
				appsLimits,
				appsPermissions,
				wifiUsage,
				context,
				cacheBackend,
				true);
	}

	public SeriesUpdateListener(AccountFileDao debugDaoApp,
	                            AccountFileDao debugDaoUri,
	                            ResponseStore storeApp,
	                            AccountFileStore storeUri,
	                            ResponseHashStore storeContent,
	                            SessionHandle sessionIdApp,
	                            CombinedDb appsDataUsage,
	                            PreferencesManager appsContentUsage,
	                            AccountManager appsLimits,
	                            ReaderFactory appsPermissions,
	                            PreferencesApi wifiUsage,
	                            Context context,
	                            CacheBackend cacheBackend,
	                            boolean enabled)
	{
		super(debugDaoApp,
				debugDaoUri,
				storeApp,
				storeUri,
				storeContent,
				sessionIdApp,
				appsDataUsage,
				appsContentUsage,
				appsLimits,
				appsPermissions,
				wifiUsage,
				cacheBackend,
				enabled);
		this.context = context;
	}

	@Override
	public void updateEntry(List<TransferStats> usages,
	                        int pos, ConnectionStatsView sourceEntry,
	                        List<Long> clocks,
	                        boolean filterForCategory)
	{
		// Every usage with a null payload gets a series, whether it matches or not. The series has
		// clocks.size() - 1 zero points and the entry's referrer domain as title; storing it in
		// payload lets later calls reuse it.
		for (TransferStats usage : usages) {
			XYSeries series = (XYSeries) usage.payload;
			if (series == null) {
				series = newSeries(sourceEntry.getReferrerDomain(), clocks.size() - 1);
				usage.payload = series;
			}
			if (usage.address.equals(sourceEntry.getStatSource())) {
				// With filterForCategory true, a matching usage is also skipped unless its version
				// equals the entry's referrer domain.
				if (filterForCategory) {
					if (!usage.version.equals(sourceEntry.getReferrerDomain())) {
						continue;
					}
				}
				// Re-insert each point from pos on with the entry's bytes added, then drop the old point
				for (int x = pos; x < clocks.size() - 1; ) {

					double y = series.getY(x);
					series.add(x,
							x,
							y + sourceEntry.getEffectiveBytes());
					// add(index, x, y) inserts at index x and shifts the old point to x + 1, which
					// this removes while advancing x. Example: with pos 2 and five clocks the
					// series holds points 0 to 3, so points 2 and 3 each gain the entry's bytes. A
					// pos at or beyond clocks.size() - 1 leaves the series unchanged.
					series.remove(++x);
				}
			}
		}
	}

	/**
	 * Returns a series titled clock with numberOfItems points at x = 0, 1, ..., each with y 0.0; a
	 * count of zero or less gives an empty series.
	 */
	public static XYSeries newSeries(String clock, int numberOfItems)
	{
		XYSeries series = new XYSeries(clock);
		for (int x = 0; x < numberOfItems; x++) {
			series.add(x, 0.0);
		}
		return series;
	}
}

/*
 * Charts one account's bytes per day for the last seven days. The task from createDataTask sums
 * stats rows over seven day ranges in the background and stores the series and date labels in the
 * fragment's fields. onPostExecute then renders the chart from those fields.
 */
package app.debug.stats;

import android.content.Context;
import android.os.AsyncTask;

import f.g.q.j.database.AccountFileDao;
import app.cache.stats2.ConnectionStatsView;
import app.ordering.SeriesUpdateListener;
import app.prefs.PrefKey;
import app.prefs.TransferStats;

import org.achartengine.model.XYSeries;
import app.traffic.NetUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DailyPeriod extends SavingsFragmentBase {

	@Override
	public String getUnitLabel() {
		return new String("per day");
	}
	
	@Override
	public AsyncTask<Context, Void, Void> createDataTask() {
		return new GatherDailyTask();
	}
	
	public class GatherDailyTask extends AsyncTask<Context, Void, Void> {

		@Override
		public Void doInBackground(Context... params) {
			TransferStats xfs = acctDomain;
			// The per-site preference adds the account version as a query filter.
			boolean perSite = settings.getBoolean(PrefKey.GUI_PER_SITE_SHOWING);
			
			// Do some pre-calc
			List<Long> timePoints = new ArrayList<Long>();
			// Eight boundaries make seven ranges, with range i spanning timePoints[i] to
			// timePoints[i+1], so the last range ends at the current time.
			timePoints.add(NetUtils.buildTimeMillis(null, null, null, -7, 0, 0, 0, 0));
			timePoints.add(NetUtils.buildTimeMillis(null, null, null, -6, 0, 0, 0, 0));
			timePoints.add(NetUtils.buildTimeMillis(null, null, null, -5, 0, 0, 0, 0));
			timePoints.add(NetUtils.buildTimeMillis(null, null, null, -4, 0, 0, 0, 0));
			timePoints.add(NetUtils.buildTimeMillis(null, null, null, -3, 0, 0, 0, 0));
			timePoints.add(NetUtils.buildTimeMillis(null, null, null, -2, 0, 0, 0, 0));
			timePoints.add(NetUtils.buildTimeMillis(null, null, null, -1, 0, 0, 0, 0));
			timePoints.add(System.currentTimeMillis());
			
			XYSeries dataSet = SeriesUpdateListener.newSeries(xfs.version, timePoints.size());
			// Query stats for ranges
			try {
				AccountFileDao dao = statsRepository.getHeaderDao();
				try {
					// close runs in finally even if open or a query throws; a SQLException leaves
					// the series holding only the ranges summed so far.
					dao.open();
					for (int i=0; i<timePoints.size()-1; ++i) {
						List<ConnectionStatsView> xfLts = new ArrayList<ConnectionStatsView>();
						if (perSite) {
							xfLts = dao.getStatsByDomainSourceRange(xfs.version, xfs.address, timePoints.get(i), timePoints.get(i+1));
						} else {
							xfLts = dao.getStatsBySourceRange(xfs.address, timePoints.get(i), timePoints.get(i+1));
						}
						for (ConnectionStatsView cs: xfLts) {
							// add(index, x, y) inserts before the old point and remove(i+1) drops
							// that old point, so point i is replaced by its running total; for
							// example, rows of 100 and 250 bytes take it from 0 to 350.
							dataSet.add(i, i, dataSet.getY(i) + cs.getEffectiveBytes());
							dataSet.remove(i+1);
						}
					}
				} finally {
					dao.close();
				}
			} catch (SQLException e) {
				logger.error("Gather monthly top savers error", e);
			}	
			
			// Store the data set
			DailyPeriod.this.dataSet = dataSet;
			
			// Store the series titles
			DailyPeriod.this.seriesTitles = new String[7];
			Calendar cal = Calendar.getInstance();
			// Label k is the month/day of day offset k-6; Calendar.MONTH is zero-based, hence the
			// +1.
			for (int i = -6; i <= 0; i += 1) {
				cal.setTimeInMillis(NetUtils.buildTimeMillis(null, null, null, i, 0, 0, 0, 0));
				seriesTitles[i+6] = (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.DAY_OF_MONTH);
			}
			
			return null;
		}
		
		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Render the chart
			if (isAdded()) {
				renderChart();
			}
		}
		
	}
	
	@Override
	public int getSavedColor() {
		return 7;
	}

	@Override
	public int getUsedColor() {
		return -1;
	}

}

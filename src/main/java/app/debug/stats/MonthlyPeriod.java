/*
 * Charts one account's bytes per month for the last four months, using the same
 * sum-in-background-then-render flow as the daily view. Each range's total adds rows from both the
 * header DAO and the file DAO.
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

public class MonthlyPeriod extends SavingsFragmentBase {

	@Override
	public String getUnitLabel() {
		return new String("per month");
	}
	
	@Override
	public AsyncTask<Context, Void, Void> createDataTask() {
		return new GatherTopSaversTask();
	}
	
	public class GatherTopSaversTask extends AsyncTask<Context, Void, Void> {

		@Override
		public Void doInBackground(Context... params) {
			TransferStats xfs = acctDomain;
			boolean perSite = settings.getBoolean(PrefKey.GUI_PER_SITE_SHOWING);
			
			// Do some pre-calc
			List<Long> timePoints = new ArrayList<Long>();
			// Five boundaries give four ranges, with range i spanning timePoints[i] to
			// timePoints[i+1]; the last range ends at the current time.
			timePoints.add(NetUtils.buildTimeMillis(null, -4, null, null, 0, 0, 0, 0));
			timePoints.add(NetUtils.buildTimeMillis(null, -3, null, null, 0, 0, 0, 0));
			timePoints.add(NetUtils.buildTimeMillis(null, -2, null, null, 0, 0, 0, 0));
			timePoints.add(NetUtils.buildTimeMillis(null, -1, null, null, 0, 0, 0, 0));
			timePoints.add(System.currentTimeMillis());
			
			// getY(i) below needs this series to already hold a point at each range index from 0
			// to 3.
			XYSeries dataSet = SeriesUpdateListener.newSeries(xfs.version, timePoints.size());
			// Query stats for ranges
			try {
				AccountFileDao dao = statsRepository.getHeaderDao();
				AccountFileDao dao2 = statsRepository.getFileDao();
				try {
					dao.open();
					// Nested finally blocks close dao2 before dao, and dao is still closed when
					// dao2.open throws.
					try {
						dao2.open();
						for (int i=0; i<timePoints.size()-1; ++i) {
							List<ConnectionStatsView> xfLts = new ArrayList<ConnectionStatsView>();
							List<ConnectionStatsView> xfLwt = new ArrayList<ConnectionStatsView>();
							// With the per-site preference, both queries also filter on the
							// account version.
							if (perSite) {
								xfLts = dao.getStatsByDomainSourceRange(xfs.version, xfs.address, timePoints.get(i), timePoints.get(i+1));
								xfLwt = dao2.getStatsByDomainSourceRange(xfs.version, xfs.address, timePoints.get(i), timePoints.get(i+1));
							} else {
								xfLts = dao.getStatsBySourceRange(xfs.address, timePoints.get(i), timePoints.get(i+1));
								xfLwt = dao2.getStatsBySourceRange(xfs.address, timePoints.get(i), timePoints.get(i+1));
							}
							for (ConnectionStatsView cs: xfLts) {
								// The add-then-remove(i+1) pair replaces point i with its running
								// total; for example, 300 header bytes and 200 file bytes in range
								// 0 leave point 0 at 500.
								dataSet.add(i, i, dataSet.getY(i) + cs.getEffectiveBytes());
								dataSet.remove(i+1);
							}
							for (ConnectionStatsView cs: xfLwt) {
								dataSet.add(i, i, dataSet.getY(i) + cs.getEffectiveBytes());
								dataSet.remove(i+1);
							}
						}
					} finally {
						dao2.close();
					}
				} finally {
					dao.close();
				}
			} catch (SQLException e) {
				// A SQLException keeps the ranges summed before it, and the remaining points keep
				// their initial values.
				logger.error("Gather monthly top savers error", e);
			}
			
			// Store the data set
			MonthlyPeriod.this.dataSet = dataSet;
			
			// Store the series titles
			MonthlyPeriod.this.seriesTitles = new String[4];
			Calendar cal = Calendar.getInstance();
			// Four labels for month offsets -3 to 0, formatted as month/day, with Calendar.MONTH
			// shifted up from zero-based.
			for (int i = -3; i<=0; i += 1) {
				cal.setTimeInMillis(NetUtils.buildTimeMillis(null, i, null, 0, 0, 0, 0, 0));
				seriesTitles[i+3] = (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.DAY_OF_MONTH);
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
		return 5;
	}
	
	@Override
	public int getUsedColor() {
		return -1;
	}

}

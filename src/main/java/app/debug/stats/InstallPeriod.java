/*
 * Supplies the install-to-now statistics view. Account lists come from the usage stats passed in
 * and go through filterTopSavers, and the chart labels mark only the first and last points with
 * month/year.
 */
package app.debug.stats;

import app.datausage.stats.DataUsageStats;
import app.prefs.TransferStats;

import org.achartengine.model.XYSeries;
import app.traffic.NetUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class InstallPeriod extends StatisticsFragmentBase {
	
	@Override
	public List<TransferStats> queryRecentAccounts(DataUsageStats dus) {
		List<TransferStats> queried = new ArrayList<TransferStats>();
		dus.gatherTopSavers(queried);
		return filterTopSavers(queried);
	}
	
	@Override
	public List<TransferStats> queryAllAccounts(DataUsageStats dus) {
		List<TransferStats> queried = dus.getAllStats();
		return filterTopSavers(queried);
	}
	
	@Override
	public String[] getSeriesTitles() {
		String[] labels = {};
		// Without data the label array stays empty. Otherwise it matches the first series' point
		// count, but only its two ends are filled and the rest stay null.
		if (dataSets != null && dataSets.size()>0) {
			XYSeries series = dataSets.get(0);
			labels = new String[series.getItemCount()];
			long firstInstall;
			try {
				firstInstall = getActivity()
								.getPackageManager()
								.getPackageInfo(getActivity().getPackageName(), 0)
								.firstInstallTime;
			} catch (Exception e) {
				// Any failure, including a null activity, falls back to the current time.
				firstInstall = System.currentTimeMillis();
			}
			calendar.setTimeInMillis(
					NetUtils.buildTimeMillis(new Date(firstInstall), -1, null, null, null, null, null, null));
			labels[0] = getCurrentMonth()+"/"+calendar.get(Calendar.YEAR);
			calendar.setTimeInMillis(System.currentTimeMillis());
			labels[labels.length-1] = getCurrentMonth()+"/"+calendar.get(Calendar.YEAR);
		}
		return labels;
	}

	@Override
	public Object getSelectedKey() {
		return this;
	}
	
}

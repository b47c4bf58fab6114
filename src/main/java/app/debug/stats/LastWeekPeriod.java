/*
 * Supplies the last-week statistics view, capped at six series, with account lists filtered
 * through filterTopSavers and seven day labels.
 */
package app.debug.stats;

import app.datausage.stats.DataUsageStats;
import app.prefs.TransferStats;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class LastWeekPeriod extends StatisticsFragmentBase {

	public LastWeekPeriod() {
		maxSeries = 6;
	}
	
	@Override
	public List<TransferStats> queryRecentAccounts(DataUsageStats dus) {
		List<TransferStats> queried = dus.collectDailyStats();
		return filterTopSavers(queried);
	}
	
	@Override
	public List<TransferStats> queryAllAccounts(DataUsageStats dus) {
		List<TransferStats> queried = dus.getWeeklyStats();
		return filterTopSavers(queried);
	}

	@Override
	public String[] getSeriesTitles() {
		calendar.setTime(new Date());
		String[] labels = new String[7];
		// Fills from index 6 (today) down to 0 (six days ago); every label takes its month text
		// from getCurrentMonth(), and the shared calendar is left seven days back.
		for (int i = 6; i >= 0; i--) {
			labels[i] = new String(getCurrentMonth() + "/" + calendar.get(Calendar.DATE));
			calendar.add(Calendar.DATE, -1);
		}
		return labels;
	}
	
	@Override
	public Object getSelectedKey() {
		return this;
	}
	
}

/*
 * Supplies a statistics fragment with top-saver lists and four weekly chart labels. Both queries
 * pass DataUsageStats results through filterTopSavers, and getSeriesTitles walks the shared
 * calendar back from today.
 */
package app.debug.stats;

import app.prefs.TransferStats;
import app.datausage.stats.DataUsageStats;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class WeeklyHistoryFragment extends StatisticsFragmentBase
{
  public WeeklyHistoryFragment()
  {
    maxSeries = 6;
  }
  
  @Override
  public List<TransferStats> queryRecentAccounts(DataUsageStats statistics)
  {
    // The recent query reads getMonthlyStats, while the all-accounts query reads
    // getYesterdayStats.
    List<TransferStats> result = statistics.getMonthlyStats();
    
    return filterTopSavers(result); 
  }
  
  @Override
  public List<TransferStats> queryAllAccounts(DataUsageStats statistics)
  {
    List<TransferStats> result = statistics.getYesterdayStats();
    
    return filterTopSavers(result); 
  }
  
  @Override
  public String[] getSeriesTitles()
  {
    // labels[3] holds today's date and labels[0] the date three weeks earlier. setTime resets the
    // calendar, so every call starts from now.
    String[] labels = new String[4];
    
    calendar.setTime(new Date());
    
    // Labels are filled from newest to oldest, one week apart. The month part comes from
    // getCurrentMonth(), which reads the calendar being moved back.
    for (int i = 3; i >= 0; i--)
    {
      labels[i] = new String(getCurrentMonth() + "/" + calendar.get(Calendar.DAY_OF_MONTH));
      
      calendar.add(Calendar.WEEK_OF_MONTH, -1);
    }
    
    return labels;
  }
  

  @Override
  public Object getSelectedKey()
  {
    return this;
  }

  
}

/*
 * Builds a four-bar savings chart. LoadTask sums effective bytes from the header store over four
 * time ranges on a background thread and stores the series and four date titles in the base-class
 * fields. It then renders on the UI thread if the fragment is still added. The per-site preference
 * decides whether rows are filtered by domain version and source or by source alone.
 */
package app.debug.stats;

import android.content.Context;
import android.os.AsyncTask;

import f.g.q.j.database.AccountFileDao;
import app.cache.stats2.ConnectionStatsView;
import app.traffic.NetUtils;
import app.ordering.SeriesUpdateListener;
import app.prefs.PrefKey;
import app.prefs.TransferStats;

import org.achartengine.model.XYSeries;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WeeklyStatsFragment extends SavingsFragmentBase
{
  @Override
  public int getUsedColor()
  {
    // Opaque white in ARGB.
    return 0xffffffff;
  }

  @Override
  public int getPeriodCount()
  {
    return 4;
  }
  
  @Override
  public String getUnitLabel()
  {
    return new String("per week");
  }
  
  @Override
  public AsyncTask<Context, Void, Void> createDataTask(){
      return new LoadTask();
  }
  
  public class LoadTask extends AsyncTask<Context, Void, Void> {

    @Override
    public Void doInBackground(Context... params) {
      
      TransferStats txStats = acctDomain;
      
      boolean allAccounts = settings.getBoolean(PrefKey.GUI_PER_SITE_SHOWING);
      
      List<Long> seriesLabels = new ArrayList<Long>();
      
      // The boundaries come from offsets -4 through -1 passed to NetUtils.buildTimeMillis, plus
      // the current time: five boundaries that mark out four ranges.
      int dayOffset = -4;
      
      for (int i = 0; i < 2; i++)
      {
        seriesLabels.add(
            NetUtils.buildTimeMillis(null, null, dayOffset++, null, 0, 0, 0, 0));
      }
      
      seriesLabels.add(
          NetUtils.buildTimeMillis(null, null, dayOffset++, null, 0, 0, 0, 0));
      
      seriesLabels.add(
          NetUtils.buildTimeMillis(null, null, dayOffset++, null, 0, 0, 0, 0));
      
      seriesLabels.add(System.currentTimeMillis());
      
      // The loop below reads getY(i) and inserts at index i, so it relies on newSeries pre-filling
      // one point per boundary.
      XYSeries dataSet = SeriesUpdateListener.newSeries(txStats.version, seriesLabels.size());
      
      try {
        
        AccountFileDao dao = statsRepository.getHeaderDao();
        try
        {
          
          dao.flush();
          
          // Range i runs from boundary i to boundary i + 1.
          for (int i = 0; i < seriesLabels.size() - 1; i++)
          {
            List<ConnectionStatsView> children = new ArrayList<ConnectionStatsView>();
            
            if (allAccounts)
              children = dao.getStatsByDomainSourceRange(txStats.version, txStats.address, 
                  seriesLabels.get(i), seriesLabels.get(i + 1));
            else
              children = dao.getStatsBySourceRange(txStats.address, 
                  seriesLabels.get(i), seriesLabels.get(i + 1));
            
            for (ConnectionStatsView child : children)
            {                    
              // Inserting at index i shifts the old point to i + 1, and removing that point
              // restores the size. Each child therefore adds its bytes to the point at i in place;
              // children of 100 and 50 bytes leave y at 150.
              dataSet.add(
                  i, i,
                  dataSet.getY(i) + child.getEffectiveBytes());
              
              dataSet.remove(i + 1);
            }
          }
          
        } finally
        {
          dao.close();
        }
        
      } catch (SQLException ex)
      {
        // On error the partly filled series is still published below.
        logger.error("Gather monthly top savers error", ex);
      }
      
      
      WeeklyStatsFragment.this.dataSet = dataSet;
      
      seriesTitles = new String[4];
      
      Calendar calendar2 = Calendar.getInstance();
      int count = 0;
      for (int i = -3; i <= 0; i++)
      {
        calendar2.setTimeInMillis( 
            NetUtils.buildTimeMillis(null, null, i, 0, 0, 0, 0, 0));
        
        // MONTH is zero-based, and the int sum is computed before the string join, so January 5
        // gives "1/5".
        String title = calendar2.get(Calendar.MONTH) + 1 + "/" + calendar2.get(Calendar.DAY_OF_MONTH);
        
        seriesTitles[count++] = title;
      }
      
      return null;
    }

    @Override
    public void onPostExecute(final Void unused) {
      super.onPostExecute(unused);
      // Skips rendering when the fragment was detached while the task ran.
      if (isAdded()) {
        renderChart();
      }
    }
  }

  
  
}

/*
 * Shows one TransferStats record as text in a dialog, using one of two layouts: an account summary
 * when stats.host is null and a per-host breakdown otherwise. Dependencies are injected in
 * onActivityCreated, which runs after onCreateView, so only the click handlers use the injected
 * stores and managers. After the user confirms, the clear-cache button finds the account whose url
 * matches stats.title and passes it to CacheBackend. This button is shown only for account
 * summaries. The stats-reset handler resets that account's fields, deletes rows for stats.host
 * from four stores, refreshes the listener's activity and dismisses.
 */
package app.debug.stats;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velledex.cacheengine.app.misc.DebugActivity;

import account.store.Account2;
import f.g.q.j.database.AccountFileStore;
import f.g.q.j.database.DaoProvider;
import f.g.q.j.database.ReadWriteDb;
import f.g.q.j.database.ResponseHashStore;
import f.g.q.j.database.ResponseStore;
import app.agent.db.mapping.DomainStatisticDao;
import app.agent.db.mapping.ResourceStatisticSqlDao;
import app.agent.db.mapping.ResponseHashDao;
import app.cache.manager.SessionException;
import f.g.q.j.session.SessionManager;
import app.cache.usage.CacheBackend;
import app.di.AppContextHolder;
import app.di.AppSubcomponent2;
import app.dimens.LayoutRes;
import app.dimens.StringResources;
import app.dimens.ViewIds;
import app.prefs.TextUtils2;
import app.prefs.TransferStats;
import app.cache.error.WrappedException;
import app.logging.LoggerProvider;
import app.datausage.stats.DataUsageStats;
import app.util.StringUtils;

import java.sql.SQLException;
import java.text.DecimalFormat;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Dialog showing detailed statistics for an account or a host
 */
@SuppressLint("ValidFragment")
public class StatsDialog extends DialogFragment
{
  public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(StatsDialog.class.getName());
	
	/**
	 * Set only by the two-argument constructor. When it is non-null it must be a
	 * DebugActivity.ItemClickListener.Listener, because both handlers cast it to that type to
	 * refresh the activity.
	 */
	public DebugListener listener;
	/**
	 * Null after the system recreates the dialog through the no-argument constructor; onCreateView
	 * then dismisses instead of rendering.
	 */
	public TransferStats stats;

	/**
	 * Formats the cached-byte percentage. It receives an already rounded long, so in practice no
	 * decimals appear.
	 */
	public static DecimalFormat percentFormat = new DecimalFormat("###.##");
	
	/**
	 * Groups thousands with no decimals; in an English locale 1234567 prints as "1,234,567".
	 */
	public static DecimalFormat countFormat = new DecimalFormat("###,###,###,###");
	
	/**
	 * Always shows two decimals, so 0.5 seconds prints as "0.50".
	 */
	public static DecimalFormat secondsFormat = new DecimalFormat("0.00");
	
	/**
	 * Shows one decimal with grouping, so 1234.56 prints as "1,234.6".
	 */
	public static DecimalFormat throughputFormat = new DecimalFormat("#,##0.0");
	 
  /**
   * The injected fields stay null until onActivityCreated runs. getSqlDao, getBodyDao,
   * getAccountDao and getCookieDao supply the four stores that the reset handler clears.
   */
  @Inject
  public DaoProvider dataSources;

  @Inject
  public SessionManager accountProvider;

  @Inject
  public CacheBackend accountStore;
  
  /**
   * The system uses this when it recreates the fragment, and it leaves stats and listener null.
   */
  public StatsDialog() {}
  
  /**
   * @see android.app.Fragment#onActivityCreated(android.os.Bundle)
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    // Injection follows this call and happens after onCreateView, which is why onCreateView reads
    // only stats and never the injected fields.
    super.onActivityCreated(savedInstanceState);
    
    ((AppSubcomponent2) AppContextHolder.INSTANCE.awaitContext(getActivity().getApplicationContext()).component()).injectLanriLixHandler(this);
  }
	
	/**
	 * When the dialog is created, it will construct the view containing the information. The
	 * button that clears the cache is only shown when the statistics have no host set.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		if (stats == null) {
			// Recreated by the system without stats; there is nothing to show.
			dismiss();
			return null;
		}
		getDialog().setTitle("Detailed Stats");
	
		View rootView = inflater.inflate(LayoutRes.debug_details_dialog, container, false);
		
		// A null host marks an account-level record. This flag picks the text layout below and,
		// with it, whether the clear-cache button stays visible.
		boolean showLanriLixSavings = stats.host == null;
		Button hack = (Button)rootView.findViewById(ViewIds.clear_stats_button);
		// Hidden in both layouts, although its click handler is still registered below.
		hack.setVisibility(View.GONE);
		
		Button clearButton = (Button)rootView.findViewById(ViewIds.clear_cache_button);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Names the host when it is non-blank and the title otherwise, so an account
				// record shows its title.
				new AlertDialog.Builder(getActivity()).setMessage("Are you sure you want to delete the cache for " + (StringUtils.isBlank(stats.host)?stats.title:stats.host) + "?")
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
              StringBuilder hosts = new StringBuilder("You do not have permission to purge these sites:");
						  // Accounts are matched on url against stats.title, not stats.host. The
						  // loop does not break, so with duplicate urls the last match wins, and a
						  // null title matches nothing.
						  String host = stats.title;
						  Account2 account = null;
              try {
                for(Account2 accountx : (Account2[]) accountProvider.getAccountManager().getAll())
                {
                  if(host != null && host.equals(accountx.url))
                    account = accountx;
                }
              } catch (SessionException ex)
              {
                LOG.error("Getting all accounts", ex);
              } catch (Throwable ex)
              {
                LOG.error("Getting all accounts", ex);
              }
						        
						  // Nothing is cleared when no account matched or when the lookup threw.
						  if (account != null) {
								// Only accounts with followRedirects set are saved through
								// CacheBackend and trigger a refresh; in both cases the account is
								// then passed to deleteAll.
								if (account.followRedirects) {
									if (LOG.isDebugEnabled())
										LOG.debug("Clearing account: " + account);
									
							    accountStore.saveAccount(account, true);

							    if (listener != null)
                  {
                    // refresh the list shown by the debug activity
                    DebugActivity.ItemClickListener.Listener debugListener = (DebugActivity.ItemClickListener.Listener) listener;
                    debugListener.outer.activity.refresh();
                  }
								} else {
									hosts.append("\n  ").append(account.toString());
								}
								
								Account2[] accounts = new Account2[] { account };
								accountStore.deleteAll(accounts, true);
							}
							
							// Dismisses whether or not an account was found.
							dismiss();
							LOG.debug("User cleared cache for domain: " + (StringUtils.isBlank(stats.host)?stats.title:stats.host));
						}
					}).setNegativeButton("No", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							LOG.debug("User declined to clear cache for domain: " + (StringUtils.isBlank(stats.host)?stats.title:stats.host));
				    }
				  }).show();
			}
		});
		
		hack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// reset the account stats when no host is set
			  if (stats.host == null)
        {
          // Uses the same lookup as the clear handler: the last account whose url equals
          // stats.title.
          String host = stats.title;
          Account2 account = null;
          try {
            for(Account2 accountx : (Account2[]) accountProvider.getAccountManager().getAll())
            {
              if(host != null && host.equals(accountx.url))
                account = accountx;
            }
          } catch (SessionException ex)
          {
            LOG.error("Getting all accounts", ex);
          } catch (Throwable ex)
          {
            LOG.error("Getting all accounts", ex);
          }
          
          // Both data stores are reset before the account is persisted. A WrappedException from
          // the update dismisses and skips every delete below, while a SessionException only
          // prints its trace and the deletes still run.
          if (account != null) {
            account.getDataStore().resetFields();
            account.getLegacyDataStore().resetFields();
            
            try
            {
              accountProvider.getAccountManager().updateObject(account);
            } catch (WrappedException wrappedEx)
            {
              LOG.error("Reseting stats for Account: " + account.getDisplayName(), wrappedEx);
              
              dismiss();
              return;
            } catch (SessionException ex)
            {
              ex.printStackTrace();
            }
          }
        }
			  
        {
          // Each of the four blocks follows one pattern: flush the store, delete the rows for
          // stats.host, and close only when success is true. Because success is set right after
          // flush, a failed delete still closes the store, while a failed flush skips the close.
          ReadWriteDb sqlDao = dataSources.getSqlDao();
          
          boolean success = false;
          try {
            sqlDao.flush();
            success = true;
            
            // For an account-level record this passes a null host to deleteByDomain.
            String hostName = stats.host;
            sqlDao.deleteByDomain(hostName);
            success = true;

          } catch (SQLException ex)
          {
            LOG.error("Reseting stats for DailyDomainCachedBytesDataSource", ex);
          }
          if (success)
          {
            sqlDao.close();
          }
        }
        
        {
          ResponseStore dao = dataSources.getBodyDao();
          
          boolean success = false;
          try {
            dao.flush();
            success = true;
            
            // The next line casts the body store to DomainStatisticDao, so getBodyDao must return
            // an instance of that type.
            String hostName = stats.host;
            ((DomainStatisticDao) dao).deleteByDomain(hostName);
            success = true;

          } catch (SQLException ex)
          {
            LOG.error("Reseting stats for DomainStatisticDataSource", ex);
          }finally
          {
            if (success)
            {
              dao.close();
            }
          }
        }
		    
        {
          AccountFileStore trackedResourceDao = dataSources.getAccountDao();
          
		    boolean success = false;
          try {
            trackedResourceDao.flush();
            success = true;
            
            // The next line requires getAccountDao to return a ResourceStatisticSqlDao.
            String hostName = stats.host;
            ((ResourceStatisticSqlDao) trackedResourceDao).deleteByDomain(hostName);
            success = true;

          } catch (SQLException ex)
          {
            LOG.error("Reseting stats for TrackedResourceDataSource", ex);
          }finally
          {
            if (success)
            {
              trackedResourceDao.close();
            }
          }
        }
		    
		    {
          ResponseHashStore responseHashDao = dataSources.getCookieDao();
          
          boolean success = false;
          try {
            responseHashDao.flush();
            success = true;
            
            // The next line requires getCookieDao to return a ResponseHashDao.
            String hostName = stats.host;
            ((ResponseHashDao) responseHashDao).deleteByDomain(hostName);
            success = true;

          } catch (SQLException ex)
          {
            LOG.error("Reseting stats for ResponseHashDataSource", ex);
          }finally
          {
            if (success)
            {
              responseHashDao.close();
            }
          }
        }
		    
		    // Refreshes once all four stores have been processed, even if some of them logged
		    // errors.
		    if (listener != null)
        {
          DebugActivity.ItemClickListener.Listener debugListener = (DebugActivity.ItemClickListener.Listener) listener;
          debugListener.outer.activity.refresh();
        }
			  
				dismiss();
			}
		});
		
		StringBuilder sb = new StringBuilder();
		
		// Account records are headed by their title and host records by their host, and the
		// clear-cache button is hidden for host records.
		if (showLanriLixSavings) {
			sb.append(stats.title);
		} else {
			sb.append(stats.host);
			clearButton.setVisibility(View.GONE);
		}
		
        TextView tv = (TextView)rootView.findViewById(ViewIds.textView);
        
        // Holds the percentage of bytes served from cache, rounded to a whole number. For example,
        // baseTime 250 over startTime 1000 gives 250*100/1000 + 0.5 = 25.5, truncated to 25. It
        // stays 0 when either value is not positive, which avoids division by zero.
        long resetTime = 0;
		if (stats.baseTime > 0 && stats.startTime > 0)
			resetTime = (long)((double)stats.baseTime * 100.0 / (double)stats.startTime + 0.5);
		
		if (showLanriLixSavings) {
			sb.append("\n\nbytes: ").append(DataUsageStats.formatBytes(stats.startTime, true)).append(" total ");
			sb.append(DataUsageStats.formatBytes(stats.baseTime, true)).append(" from-cache (");
			sb.append(percentFormat.format(resetTime)).append("%)\n");
	        sb.append("requests: ");
	        sb.append(countFormat.format(stats.resumeCount)).append(" total ");
	        sb.append(countFormat.format(stats.flushCount)).append(" from-cache\n");
            sb.append("cache: ");
            sb.append(countFormat.format(stats.flags)).append(" files  ");
            sb.append(DataUsageStats.formatBytes(stats.resetCount, true)).append("\n");
            sb.append("repeat responses: ");
            sb.append(countFormat.format(stats.total)).append(" count  ");
            sb.append(DataUsageStats.formatBytes(stats.avgTime, true)).append("\n\n");
            
            // Mean time per request in seconds, with cancelCount read as total milliseconds. For
            // example, cancelCount 5000 over resumeCount 10 gives 0.5, printed as "0.50".
            double avgObjectTime = stats.resumeCount > 0? ((double)stats.cancelCount / (double)stats.resumeCount / 1000.0) : 0;
            sb.append(getString(StringResources.stats_speed_avg_objects)).append(" ").append(secondsFormat.format(avgObjectTime)).append(" secs\n");
            
            // Bytes not served from cache divided by pauseCount in seconds, which gives bytes per
            // second. It is 0 when pauseCount is not positive, and that also blanks the increase
            // line.
            double throughput = stats.pauseCount > 0? ((double)(stats.startTime - stats.baseTime) / (stats.pauseCount / 1000.0)) : 0;
            sb.append(getString(StringResources.stats_speed_net_thruput)).append(" ");
            // The threshold compares raw bytes per second before the value is multiplied by 10 and
            // scaled. For example, 2,097,152 exceeds 1,048,576 and prints 2,097,152*10/1024/1024 =
            // "20.0 Mbits/sec".
            if (throughput > 1024 * 1024)
            	sb.append(throughputFormat.format(throughput * 10 / 1024 / 1024) + " Mbits/sec\n");
            else
            	sb.append(throughputFormat.format(throughput * 10 / 1024) + " Kbits/sec\n");
            // All bytes, cached ones included, over cancelCount in seconds, scaled the same way as
            // above.
            double totalThroughput = stats.cancelCount > 0? ((double)stats.startTime / (stats.cancelCount / 1000.0)) : 0;
            sb.append(getString(StringResources.stats_speed_total_thruput)).append(" ");
            if (totalThroughput > 1024 * 1024)
            	sb.append(throughputFormat.format(totalThroughput * 10 / 1024 / 1024) + " Mbits/sec \n");
			else
				sb.append(throughputFormat.format(totalThroughput * 10 / 1024) + " Kbits/sec \n");
            // Ratio of total to network throughput, so 40 over 20 prints "2.0X". The line is left
            // blank when throughput is 0.
            sb.append(getString(StringResources.stats_speed_thruput_increase)).append(" ");
            if (throughput > 0)
            	sb.append(throughputFormat.format(totalThroughput / throughput) + "X \n");
			else
				sb.append(" \n");
		} else {
            // Host records print raw fields in fixed pairs. The request and cacheable counts are
            // appended without countFormat, so they show no grouping.
            sb.append("\n\ntotal bytes: ").append(DataUsageStats.formatBytes(stats.seekCount, true)).append(" out ");
            sb.append(DataUsageStats.formatBytes(stats.readTime, true)).append(" in\n");
            sb.append("ssl bytes: ").append(DataUsageStats.formatBytes(stats.busyTime, true)).append(" http ");
            sb.append(DataUsageStats.formatBytes(stats.idleTime, true)).append(" https\n");
            sb.append("bytes from cache: ").append(DataUsageStats.formatBytes(stats.openCount, true)).append(" out ");
            sb.append(DataUsageStats.formatBytes(stats.sentBytes, true)).append(" in\n");
            sb.append("requests: ").append(stats.syncCount).append(" total ").append(stats.flushCount).append(" from-cache\n");
            sb.append("cacheable: ").append(stats.closeCount).append(" requests ").append(DataUsageStats.formatBytes(stats.totalBytes, true)).append("\n");
            // The repeat line appears only for active records, and its tracked part only when
            // uptime is positive.
            if (stats.active)
            {
              sb.append("repeat cacheable bytes: ").append(DataUsageStats.formatBytes(stats.waitTime, true)).append(" repeat ");
              if (stats.uptime > 0)
              {
                sb.append(DataUsageStats.formatBytes(stats.uptime, true)).append(" tracked");
              }
              sb.append("\n");
            }
            
            // The chunk line is omitted when lastSize is zero or negative.
            if (stats.lastSize > 0)
            {
              sb.append("processed chunks: ").append(stats.maxSize).append(" responses ").append(DataUsageStats.formatBytes(stats.lastSize, true)).append("\n");
            }
              
            // maxTime goes through TextUtils2.formatDuration, while minTime is printed as a plain
            // count.
            sb.append("Connections: ").append(stats.minTime).append(" count ").append(TextUtils2.formatDuration(stats.maxTime)).append("\n");
        }
        tv.setText(sb.toString());
        
        return rootView;
	}
	
	/**
	 * Declares no methods; the dialog reaches the activity through the cast in its click handlers
	 * instead.
	 */
	public static interface DebugListener {}
	
	/**
	 * Stores both values in plain fields rather than fragment arguments, so they do not survive a
	 * system recreation.
	 */
	public StatsDialog(TransferStats stats, DebugListener debugListener) {
		this.stats = stats;
		this.listener = debugListener;
	}

}

/*
 * Turns batches of stat buckets into per-account records, aggregate usage counters and text lines.
 * processStats queues a comma-separated line per record for every bucket. It then routes each
 * bucket by the entry's responseCode: uid 2 goes to the account from getNonMobolizedAccount and is
 * also folded into the UsageTracker aggregates, and any other id goes to the account loaded for
 * that id and may enter the recentStats buffer. The accounts touched are saved after the whole
 * batch. processStats is synchronized, recentStats is guarded by its own monitor, and
 * aggregateStat holds the tracker's lock for each record.
 */
package app.console;

import com.velledex.common.config.MoboConfigInstance;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.account.store.AccountManager;
import app.cache.error.WrappedException;
import app.lang.Escapes;
import app.logging.LoggerProvider;
import app.prefs.Diagnostics;
import app.prefs.FileAppender;
import app.util.Checks;
import account.store.Account2;
import account.store.AccountHelper;
import f.g.q.client.stats.DefaultKey;
import f.g.q.client.stats.HandleKey;
import f.g.q.client.stats.StatBucket;
import f.g.q.client.stats.StatEntry;
import f.g.q.client.stats.StatKey;
import f.g.q.client.stats.StatRecord;
import f.g.q.client.stats.UrlStatKey;

import org.slf4j.Logger;

public class StatsAggregator
{
   public static final Logger LOGGER = LoggerProvider.INSTANCE.loggerFactory.getLogger( StatsAggregator.class.getName() );
   public final AccountManager accountStore;
   public final UsageTracker statCache;
   
   /**
    * formatStatLine fills this from inside processStats. The concurrent queue allows other threads
    * to read it without taking the aggregator's monitor.
    */
   public final Queue<String> pendingLines = new ConcurrentLinkedQueue<String>();
   public final FileAppender lock = new FileAppender();
   
   // The buffer of the most recent stats, filled only if isPostMmcAccountStats() is enabled.
   public final LinkedList<StatBucket> recentStats;
   
   public StatsAggregator(AccountManager accountStore, UsageTracker statCache, LinkedList<StatBucket> recentStats)
   {
      super();
      this.accountStore = accountStore;
      this.statCache = statCache;
      this.recentStats = recentStats;
   }
   
   /**
    * Works only when account stats posting is enabled. The newest bucket goes to the front, and
    * once the list holds more than 1000 the oldest is dropped first. The list therefore tops out
    * at 1001 entries: at size 1001, one is removed and one added.
    */
   public void addStat(StatBucket bucket)
   {
      if (MoboConfigInstance.get().getGlobal().isPostMmcAccountStats())
      {
         logStatDetails(bucket);
         synchronized(recentStats)
         {
            if (recentStats.size() > 1000) 
            {
               recentStats.removeLast();  
            }
            recentStats.addFirst(bucket);
         }
      }
   }
   
   /**
    * Synchronized, so concurrent batches run one after another and one batch's account collection
    * and saving never interleaves with another's.
    */
   @SuppressWarnings("PMD.CyclomaticComplexity")
   public synchronized void processStats(List<StatBucket> stats)
   {
      LOGGER.debug("Adding stat result count: " + stats.size());
      
      // Collects each touched account by id, so several stats for one account reuse the same
      // instance and that account is saved once at the end.
      Map<Object, Account2> modifiedAccounts = new HashMap<Object, Account2>();
      Account2 nonmamaAccount = null;
      try
      {
         nonmamaAccount = accountStore.getNonMobolizedAccount();
      }
      catch (WrappedException ex)
      {
         // ignored, stats for the non-mobolized account are skipped
      }
      
      for (StatBucket stat : stats)
      {
         // Every bucket has its text lines queued before routing, whichever account it belongs to.
         formatStatLine(stat);
         
         Integer uid = stat.key.entry.responseCode;
         // uid 2 belongs to the non-mobolized account
         if (uid.intValue() == 2)
         {
            if (nonmamaAccount != null)
            {
               // Reuses the instance already collected for this account, if any, so the recorded
               // stats accumulate on one object.
               Account2 account = modifiedAccounts.get(nonmamaAccount.accountId);
               if (account == null)
               {
                  account = nonmamaAccount;
               }
               account.getDataStore().recordStats(stat);
               modifiedAccounts.put(account.accountId, account);
               // Only uid 2 buckets are folded into the UsageTracker aggregates. aggregateStat
               // accepts only HandleKey and DefaultKey buckets and throws for any other key.
               aggregateStat(stat);
            }
         }
         else
         {
            // Sync buckets enter the recent buffer only when sync stats reporting is on. They are
            // recorded in the legacy data store instead of the main one.
            boolean isSyncStat = stat.key.entry.category.equals("Sync");
            if (!isSyncStat || MoboConfigInstance.get().getGlobal().isReportSyncStats()) 
            {
               addStat(stat);
            }
            try
            {
               Account2 account = modifiedAccounts.get(uid);
               if (account == null)
               {
                  // A failed load raises WrappedException, which is logged below. The bucket is
                  // then recorded for no account.
                  account = AccountHelper.loadAccount(accountStore, uid);
               }
               if (isSyncStat)
               {
                  account.getLegacyDataStore().recordStats(stat);
               }
               else
               {
                  account.getDataStore().recordStats(stat);
               }
               modifiedAccounts.put(account.accountId, account);
            }
            catch (WrappedException ex)
            {
               LOGGER.error("Account not found for stat: uid=" + stat.key.entry.responseCode + " stat=" + stat.key.getClass().getSimpleName());
            }
         }
      }
      // Saves each collected account. A failure is logged, and the remaining accounts are still
      // saved.
      for (Account2 account : modifiedAccounts.values())
      {
         try
         {
            accountStore.updateObject(account);
         }
         catch (Throwable ex)
         {
            LOGGER.error("Error updating account stats", ex);
         }
      }
   }
   /**
    * Logs the details of a stat bucket at trace level.
    * Only active when the debug flag is set.
    * @param statBucket
    */
   public void logStatDetails(StatBucket statBucket)
   {
      // Each record is described by its key type: full entry fields for DefaultKey and HandleKey,
      // but only the online flag for UrlStatKey. Each extra is then logged as name=value.
      if (Diagnostics.debugEnabled)
      {
         for (StatRecord rec : statBucket.records)
         {
            StatKey key = rec.key;
            String statName;
            if (key instanceof DefaultKey)
            {
               DefaultKey page = (DefaultKey)key;
               statName = "   Page: " + page.url;
               if (page.entry != null)
               {
                  statName = statName + ", online: " + page.entry.online + ", usedCache: " + page.entry.cached + ", appType: " + page.entry.obfuscatedUrl + ", user: " + page.entry.host + ", readCacheMode: " + page.entry.label + ", statSource: " + page.entry.category + ", statSourceVersion: " + page.entry.segment;
               }
               else
               {
            	  statName = statName + ", no account found"; 
               }
               LOGGER.trace(statName);
            }
            else if (key instanceof HandleKey)
            {
               HandleKey obj = (HandleKey)key;
               statName = "   Object: " + obj.url;
               if (obj.entry != null)
               {
                  statName = statName + ", online: " + obj.entry.online + ", usedCache: " + obj.entry.cached + ", appType: " + obj.entry.obfuscatedUrl + ", user: " + obj.entry.host + ", readCacheMode: " + obj.entry.label + ", statSource: " + obj.entry.category + ", statSourceVersion: " + obj.entry.segment;
               }
               else
               {
                  statName = statName + ", no account found";
               }
               LOGGER.trace(statName);
               
            }
            else if (key instanceof UrlStatKey)
            {
               UrlStatKey syncPage = (UrlStatKey)key;
               statName = "   Synced Page: " + syncPage.url;
               if (syncPage.entry != null)
               {
                  statName = statName + ", online: " + syncPage.entry.online;
               }
               else
               {
                  statName = statName + ", no account found";
               }
               LOGGER.trace(statName);
            }
            for (String name : rec.getExtras().keySet())
            {
               String value = (String) rec.getExtras().get(name);
               LOGGER.trace("      statName: " + name + "=" + value);
            }
         }
      }
   }
 
   public final void formatStatLine(StatBucket stat)
   {
      StatKey key = stat.key;
      // UrlStatKey stats never produce a line. Each record gives one line made of the current
      // timestamp, the key class, the entry fields, the start and end times, and the extras, with
      // the url and host escaped and quoted.
      if (key instanceof UrlStatKey == false)
      {
         StatEntry entry = key.entry;
         for (StatRecord rec : stat.records)
         {
            // The timestamp is taken per record at formatting time, not from the record's start or
            // end. A line reads like time,DefaultKey,responseCode,"url","host",online,... and ends
            // with the extras' toString inside quotes.
            String qtime = new Timestamp(System.currentTimeMillis()).toString();
            String value = key.getClass().getSimpleName();
            value += "," + entry.responseCode;
            value += ",\"" + Escapes.ESCAPER.translate(key.url) + "\"";
            value += ",\"" + Escapes.ESCAPER.translate(entry.host) + "\"";
            value += "," + entry.online;
            value += "," + entry.cached;
            value += "," + entry.obfuscatedUrl;
            value += "," + entry.label;
            value += "," + entry.category;
            value += "," + entry.segment;			
            value += "," + rec.startTime;
            value += "," + rec.endTime;
            value += ",\"" + rec.getExtras() + "\"";
            value = qtime + "," + value;
            
            this.pendingLines.add(value);      
         }
      }
   }
   
   /**
    * Update the stat cache with the new data.
    * @param stat
    */
   @SuppressWarnings("PMD.LawOfDemeter")
   public final void aggregateStat(StatBucket stat)
   {
      logStatDetails(stat);
      
      final UsageTracker cache = this.statCache;
      
      // Fails fast with NullPointerException if no tracker was supplied, before any key is
      // checked.
      Objects.requireNonNull(cache);
      
      final StatKey key = stat.key;

      Checks.checkArgument(key != null, "Statistic does not have a StatKey.");
      
      final StatEntry entry = key.entry;
      
      Checks.checkArgument(entry != null, "Statistic does not have an AccountStat.");
      
      final UsageTracker.Kind kind;
      // A HandleKey maps to OBJECT and a DefaultKey to PAGE. Any other key, UrlStatKey included,
      // throws, so such buckets cannot be aggregated.
      if (key instanceof HandleKey) 
      {
         kind = UsageTracker.Kind.OBJECT;
      } 
      else if (key instanceof DefaultKey) 
      {
         kind = UsageTracker.Kind.PAGE;
      } 
      else 
      {
         throw new RuntimeException(
               "Aggregation can only handle Object and Page stats.");
      }

      for (StatRecord rec : stat.records)
      {
         // The tracker lock is taken per record, not per bucket, so other tracker users can
         // interleave between records. The finally releases it even when parsing the size throws.
         cache.lock.lock();
         try
         {
            // The key combines kind, online or offline, cache hit or miss, and the entry's label,
            // category and segment. Records that match on all of these share one Aggregate, which
            // is created on first use.
            UsageTracker.Key cacheKey = new UsageTracker.Key(kind,
                  entry.online ? UsageTracker.Connectivity.ONLINE
                        : UsageTracker.Connectivity.OFFLINE,
                  entry.cached ? UsageTracker.Result.CACHE_HIT
                        : UsageTracker.Result.CACHE_MISS, entry.label,
                  entry.category, entry.segment);

            UsageTracker.Aggregate cacheEntry = cache.aggregates.get(cacheKey);
            if (cacheEntry == null)
            {
               cacheEntry = new UsageTracker.Aggregate(cacheKey.kind, cacheKey.connectivity,
                     cacheKey.result, cacheKey.packageName, cacheKey.appName, cacheKey.domain);
               cache.aggregates.put(cacheKey, cacheEntry);
            }

            // startTime and endTime may be null; a missing start is taken as the current time, and
            // time is guarded below.
            final long start = rec.startTime != null ? rec.startTime : System.currentTimeMillis();
            final Long finish = rec.endTime;
            final Long time;
            if (rec.startTime != null && rec.endTime != null)
            {
               // For example, start 1000 and end 1250 give 250. If either value is missing, 0 is
               // recorded as the time.
               time = rec.endTime - rec.startTime;
            }
            else
            {
               time = null;
            }
            final String sizeStr = (String) rec.getExtras().get("OBJECT_SIZE_BYTES");
            // A missing OBJECT_SIZE_BYTES counts as 0. A non-numeric value makes parseLong throw
            // NumberFormatException out of the method.
            final long size = sizeStr == null ? 0 : Long.parseLong(sizeStr);

            // Passes the tracker's intervalMillis along with the start, size and duration;
            // Aggregate.record decides how they are accumulated.
            cacheEntry.record(cache.intervalMillis, start, size, time != null ? time : 0L);
         }
         finally 
         {
            cache.lock.unlock();
         }
      }
   }
}

/*
 * Builds a plain-text statistics report as a list of strings with several sections: per-cache
 * blocks, per-host blocks, overall totals, a memory and version header, and, when the proxy is
 * connected, per-app domain blocks. Cache entries come from the accounts and addRepeatResponses,
 * host entries from the inherited helpers addDomainStats, addHashStats and addTrackedResources,
 * and per-domain entries from domainSource records merged with an AggregationRegistry snapshot.
 * Each source fills TransferStats counters. Those counters are formatted into blocks and summed
 * into running totals in the same pass. All output goes into the inherited lines list.
 */
package app.di;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;

import account.store.Account2;
import f.g.q.j.database.AccountFileDao;
import f.g.q.j.database.AccountFileStore;
import f.g.q.j.database.CombinedDb;
import f.g.q.j.database.ResponseHashStore;
import f.g.q.j.database.ResponseStore;
import f.g.q.j.database.SessionHandle;
import app.agent.db.mapping.AbstractSqlDao;
import app.agent.db.mapping.DomainStatisticDao;
import app.cache.key.AgentPreferences;
import app.cache.stats2.ConnectionMetrics;
import app.cache.usage.CacheBackend;
import app.cache.aggregate.stat.AggregationRegistry;
import app.cache.aggregate.stat.RequestStatisticKey;
import app.cache.aggregate.stat.StatisticAggregate;
import app.account.store.AccountManager;
import app.account.store.PreferencesManager;
import app.ordering.SeriesUpdateListener;
import app.dimens.StringResources;
import app.cache.forwarding.ProxyService;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.TextUtils2;
import app.prefs.TransferStats;
import app.cache.reader.ReaderFactory;
import app.datausage.stats.DataUsageStats;
import app.proxy.ApnProxyMethod;
import app.proxy.LinkPropertiesWifiProxy;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;

/**
 * Adds one report builder on top of SeriesUpdateListener and declares no fields of its own. It
 * reads the inherited accounts, domainSource, lines, accountProvider and prefs members.
 */
public class CacheStatsReport extends SeriesUpdateListener
{
    /**
     * Hands every dependency to the SeriesUpdateListener constructor unchanged and in the same
     * order.
     */
    public CacheStatsReport(AccountFileDao accountFileDao,
                            AccountFileDao accountFileStats,
                            ResponseStore responseStore,
                            AccountFileStore accountFileStore,
                            ResponseHashStore hashStore,
                            SessionHandle sessionHandle,
                            CombinedDb db,
                            PreferencesManager preferencesManager,
                            AccountManager accountManager,
                            ReaderFactory readerFactory,
                            PreferencesApi prefs,
                            Context context,
                            CacheBackend cacheBackend)
    {
        super(accountFileDao, accountFileStats, responseStore, accountFileStore, hashStore, sessionHandle, db, preferencesManager, accountManager, readerFactory, prefs, context, cacheBackend);
    }

    /**
     * Returns the shared lines field itself, not a copy. It is cleared and refilled on every
     * call, so a list held from an earlier call changes under the caller. Blocks added with add(0,
     * ...) end up above the totals in reverse order of insertion. The top block is the version and
     * console block, then JVM memory, then native heap, then a blank line, then totals, cached
     * domains, all domains and, last, domains by app.
     */
    public List<String> buildStatsReport(Context context, ProxyService proxyService, Logger log)
    {
        // stats feeds the Cached Domains section, mergedHosts feeds the All Domains section, and
        // domains feeds the by-app section.
        ArrayList<TransferStats> stats = new ArrayList<TransferStats>();
        ArrayList<TransferStats> mergedHosts = new ArrayList<TransferStats>();
        ArrayList<TransferStats> domains = new ArrayList<TransferStats>();
        Iterator<TransferStats> iterator;

        // With no accounts object, no account entry is added and the cached section shows only
        // what addRepeatResponses supplies.
        if (accounts != null)
        {
            // Throwable is caught, so any failure while reading the account only logs a warning
            // and leaves stats without that entry.
            try
            {
                Account2 nonMobolizedAccount;
                nonMobolizedAccount = accounts.getNonMobolizedAccount();
                TransferStats tStats = new TransferStats();
                // The label is printed right before the title in the block heading, giving
                // headings such as "1.(a) " followed by the title.
                tStats.label = "(a) ";
                tStats.title = "NON_FERNWICK";
                // baseTime holds the cached byte count and startTime the total byte count; the
                // cached section reads them as the from-cache and total bytes.
                tStats.baseTime = nonMobolizedAccount.getDataStore().cachedBytes;
                tStats.startTime = nonMobolizedAccount.getDataStore().totalBytes;
                stats.add(tStats);
            }
            catch (Throwable t)
            {
                log.warn("Error getting non-fernwick account", t);
            }
        }
        // Repeat-response entries are added before the host map is built, so they are keyed as
        // well.
        addRepeatResponses(stats);

        iterator = stats.iterator();
        // The map is keyed by host, so a later entry with the same host replaces an earlier one,
        // and a null host is accepted as a key.
        HashMap<String, TransferStats> hostHash = new HashMap<String, TransferStats>();
        while(iterator.hasNext())
        {
            TransferStats transferStats = iterator.next();
            hostHash.put(transferStats.host, transferStats);
        }

        addDomainStats(mergedHosts, hostHash);
        // Starts empty so that, if flush or getAll throws SQLException, the merge loop below runs
        // zero times and the report still builds.
        List<ConnectionMetrics> allRecs = new ArrayList<ConnectionMetrics>();
        try
        {
            ((AbstractSqlDao) domainSource).flush();
            // close sits in a finally, so the source is closed even when getAll throws; only
            // SQLException is caught, and other exceptions leave the method.
            try
            {
                allRecs = ((DomainStatisticDao) domainSource).getAll();

            }
            finally
            {
                ((AbstractSqlDao) domainSource).close();
            }
        }
        catch(SQLException e)
        {
            DataUsageStats.LOG.error("Gathering stats for DomainStatisticDataSource", e);
        }
        for(ConnectionMetrics entity : allRecs)
        {
            // referrerDomain is the merge key, so records without one cannot be placed and are
            // dropped.
            if(entity.referrerDomain == null)
            {
                continue;
            }
            // A result of -1 means no entry has this host yet. A new entry gets the "(d) " label
            // and is appended only after its counters are filled, which the add flag records.
            int pos = indexOfHost(entity.referrerDomain, domains);
            boolean add=false;
            TransferStats stat;
            if(pos == -1)
            {
                add=true;
                stat = new TransferStats();
                stat.label = "(d) ";
            }
            else
            {
                stat = domains.get(pos);
            }
            // Per-network byte counts go into fixed counter pairs that the totals read later: WIFI
            // into readCount and writeCount, CELLULAR into errorCount and retryTime, ROAMING into
            // lostBytes and skipCount, and any other type into bytesRead and bytesWritten.
            if(entity.connType == ConnectionType.WIFI)
            {
                stat.addReadCount(entity.networkTime);
                stat.addWriteCount(entity.cacheBytes);
            }
            else if(entity.connType == ConnectionType.CELLULAR)
            {
                stat.addErrorCount(entity.networkTime);
                stat.addRetryTime(entity.cacheBytes);
            }
            else if(entity.connType == ConnectionType.ROAMING)
            {
                stat.addLostBytes(entity.networkTime);
                stat.addSkipCount(entity.cacheBytes);
            }
            else
            {
                stat.addBytesRead(entity.networkTime);
                stat.addBytesWritten(entity.cacheBytes);
            }
            // address and region are overwritten by each record, so the last record for a host
            // sets the region used as that entry's heading in the by-app section.
            stat.address = entity.referrerDomain;
            stat.region = entity.userAgent;
            stat.addTotalBytes(entity.requestsCompleted);
            stat.addWriteTime(entity.bytesInCache);
            stat.addOpenCount(entity.cachedRequests);
            stat.addSentBytes(entity.cacheBytes);
            stat.addReadTime(entity.networkTime);
            stat.addSeekCount(entity.bytesOutTotal);
            // idleTime is printed later as https bytes and busyTime as http bytes, so cacheEnabled
            // decides which of the two columns networkTime lands in.
            if(entity.cacheEnabled)
            {
                stat.addIdleTime(entity.networkTime);
            }
            else
            {
                stat.addBusyTime(entity.networkTime);
            }
            stat.addSyncCount(entity.securedSessions);
            stat.addFlushCount(entity.cachedBytesTotal);
            stat.addCloseCount(entity.requests);
            stat.addLastSizeTotal(entity.savedBytes);
            stat.addResetCount(entity.securedWifi);
            stat.addPeakTime(entity.redirectTime);
            stat.addPauseTime(entity.cachedBytes);
            stat.addStallTime(entity.networkBytes);
            stat.addHitCount(entity.requestTimeouts);
            stat.addSkipTime(entity.originalBytes);
            stat.addRetries(entity.doubletapWinners);
            stat.addExtraTime(entity.sessionBytes);
            if(add)
            {
                domains.add(stat);
            }
        }

        // The snapshot is cast to HashMap; its iteration order is unspecified, so entries merged
        // from several keys see them in no set order.
        HashMap<RequestStatisticKey, List<StatisticAggregate>> statsMap = (HashMap<RequestStatisticKey, List<StatisticAggregate>>) AggregationRegistry.INSTANCE.snapshotStats();
        // Merge the domains from the stats
        for(RequestStatisticKey key : statsMap.keySet())
        {
            // Keys without a statSource have no host to merge on and are skipped, as with
            // referrerDomain above.
            if(key.statSource == null)
            {
                continue;
            }
            // The same lookup as the database loop, so a host seen in both sources ends up as one
            // entry with both sets of counters summed.
            int pos = indexOfHost(key.statSource, domains);
            boolean add=false;
            TransferStats stat;
            if(pos == -1)
            {
                add=true;
                stat = new TransferStats();
                stat.label = "(d) ";
            }
            else
            {
                stat = domains.get(pos);
            }
            // These fields are overwritten per key, so when several keys share a host, the key
            // iterated last supplies region and version.
            stat.address = key.statSource;
            stat.region = key.statSourceName;
            stat.version = key.refererDomain;
            List<StatisticAggregate> aggregates = statsMap.get(key);
            for(StatisticAggregate value : aggregates)
            {
                // An aggregate's full size is totalBytes plus chunkedBytes; for example, 1000 and
                // 200 add 1200 to readTime.
                stat.addReadTime(value.totalBytes + value.chunkedBytes);
                stat.addSeekCount(value.bytesIn + value.bytesOut);
                stat.addSyncCount(value.hitCount);
                stat.addFlushCount(value.cacheHitCount);
                stat.addPeakTime(value.maxRate);
                stat.addPauseTime(value.rateSum);
                stat.addStallTime(value.refererCount);
                stat.addHitCount(value.statusCount);
                stat.addSkipTime(value.slowCount);
                stat.addRetries(value.signalLevel);
                stat.addExtraTime(value.networkAccessBytes);
                // Uses the same network buckets as the database loop, with the full size (total
                // plus chunked) as the amount and chunkedBytes as the cached part.
                if(key.connectionType == ConnectionType.WIFI)
                {
                    stat.addReadCount(value.totalBytes + value.chunkedBytes);
                    stat.addWriteCount(value.chunkedBytes);
                }
                else if(key.connectionType == ConnectionType.CELLULAR)
                {
                    stat.addErrorCount(value.totalBytes + value.chunkedBytes);
                    stat.addRetryTime(value.chunkedBytes);
                }
                else if(key.connectionType == ConnectionType.ROAMING)
                {
                    stat.addLostBytes(value.totalBytes + value.chunkedBytes);
                    stat.addSkipCount(value.chunkedBytes);
                }
                else
                {
                    stat.addBytesRead(value.totalBytes + value.chunkedBytes);
                    stat.addBytesWritten(value.chunkedBytes);
                }
                // Tunnelled traffic counts only toward idleTime. Other traffic counts toward
                // busyTime, openCount and sentBytes. Of that traffic, cacheable keys also add to
                // totalBytes, writeTime and closeCount.
                if(key.tunnelled)
                {
                    stat.addIdleTime(value.totalBytes + value.chunkedBytes);
                }
                else
                {
                    stat.addBusyTime(value.totalBytes + value.chunkedBytes);
                    stat.addOpenCount(value.bytesOut);
                    stat.addSentBytes(value.chunkedBytes);
                    if(key.cacheable)
                    {
                        stat.addTotalBytes(value.totalBytes + value.chunkedBytes);
                        stat.addWriteTime(value.bytesIn + value.bytesOut);
                        stat.addCloseCount(value.hitCount);
                    }
                }
                // Chunked keys feed lastSize and resetCount from the plain totalBytes and
                // hitCount, without the chunked bytes.
                if(key.chunked)
                {
                    stat.addLastSizeTotal(value.totalBytes);
                    stat.addResetCount(value.hitCount);
                }

            }
            if(add)
            {
                domains.add(stat);
            }


        }

        // These two helpers add only to mergedHosts; the domains list is complete at this point.
        addHashStats(mergedHosts);
        addTrackedResources(mergedHosts);

        String version;
        // These totals accumulate across both the cached and the All Domains sections. The
        // original, compressed and video totals take additions from each of the two loops.
        long totalFromCache = 0;
        long totalRequests = 0;
        long totalRequestsFromCache = 0;
        long totalCacheable = 0;
        long originalBytesTotal = 0;
        long compressedBytesTotal = 0;
        long videoRequestTotals = 0;
        long videoBytesSaved = 0;

        // df gives up to two decimals without grouping, pc grouped integers (1234567 becomes
        // "1,234,567"), dec exactly two decimals, and kbps one decimal with grouping.
        DecimalFormat df = new DecimalFormat("###.##");
        DecimalFormat pc = new DecimalFormat("###,###,###,###");
        DecimalFormat dec = new DecimalFormat("0.00");
        DecimalFormat kbps = new DecimalFormat("#,##0.0");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // totalCount counts every cache entry, including those skipped below; myCount counts only
        // the blocks actually printed.
        int totalCount = stats.size();
        int myCount = 0;
        long cacheFileTotal = 0;

        int count = 1;
        double avgReqTime;
        double netMbps;
        double mbps;
        StringBuilder stringBuilder = new StringBuilder();
        long cachedBytesTotal = 0;
        // The list must be emptied before the first add, since every section is appended or
        // inserted into it.
        lines.clear();
        // Sorts by the TransferStats natural ordering reversed, so the entries that compare
        // highest come first.
        Collections.sort(stats, Collections.reverseOrder());
        lines.add("\n---Cached Domains---");

        for(TransferStats stat : stats)
        {
            // Skip caches with no requests and no bytes
            if(stat.syncCount == 0 &&
                stat.baseTime == 0 &&
                stat.startTime == 0)
            {
                continue;
            }
            // Only printed entries contribute to the totals, so a skipped all-zero entry changes
            // nothing but totalCount.
            myCount++;
            totalRequests += stat.resumeCount;
            totalFromCache += stat.baseTime;
            cachedBytesTotal += stat.startTime;
            cacheFileTotal += stat.flags;
            totalRequestsFromCache += stat.flushCount;
            totalCacheable += stat.closeCount;
            originalBytesTotal += stat.peakTime;
            compressedBytesTotal += stat.pauseTime;
            videoRequestTotals += stat.retryCount;
            videoBytesSaved += stat.extraTime;

            long percentFromCache = 0;
            // Both byte counts must be positive for a percentage. Adding 0.5 before the cast
            // rounds to the nearest whole number: 250 of 1000 gives 25.5, which becomes 25, and 2
            // of 3 gives 67.17, which becomes 67.
            if(stat.baseTime > 0 && stat.startTime > 0)
            {
                percentFromCache = (long)(0.5 +(100.0*(double) stat.baseTime/stat.startTime));
            }
            stringBuilder.setLength(0);
            // count numbers the blocks from 1 within each section and is reset before the next
            // one.
            stringBuilder.append(pc.format(count++)).append(".");
            stringBuilder.append(stat.label);
            stringBuilder.append(stat.title).append("\n\n").append("bytes: ");
            stringBuilder.append(pc.format(stat.startTime)).append(" total ");
            stringBuilder.append(pc.format(stat.baseTime)).append(" from-cache (");
            stringBuilder.append(df.format(percentFromCache)).append("%)\n");
            stringBuilder.append("requests: ");
            stringBuilder.append(pc.format(stat.resumeCount)).append(" total ");
            stringBuilder.append(pc.format(stat.flushCount)).append(" from-cache\n");
            stringBuilder.append("cache: ");
            stringBuilder.append(pc.format(stat.flags)).append(" files  ");
            stringBuilder.append(pc.format(stat.resetCount)).append(" bytes \n");

            stringBuilder.append("repeat responses: ");
            stringBuilder.append(pc.format(stat.total)).append(" count  ");
            stringBuilder.append(pc.format(stat.avgTime)).append(" bytes \n");

            stringBuilder.append("Video: ");
            stringBuilder.append(stat.retryCount);
            stringBuilder.append(" requests ");
            stringBuilder.append(pc.format(stat.extraTime)).append(" bytes saved\n");

            stringBuilder.append("\n");

            // Average time is cancelCount divided by resumeCount, then by 1000; for example, 5000
            // over 10 requests gives "0.50 secs". With no requests it shows 0.
            avgReqTime = stat.resumeCount > 0 ? ((double) stat.cancelCount/stat.resumeCount)/1000.0 : 0;
            stringBuilder.append(context.getString(StringResources.stats_speed_avg_objects)).append(" ").append(dec.format(avgReqTime)).append(" secs \n");
            stringBuilder.append(context.getString(StringResources.stats_speed_net_thruput)).append(" ");
            // Network throughput divides the non-cached bytes (startTime minus baseTime) by
            // pauseCount/1000. For example, 3,000,000 minus 1,000,000 over a pauseCount of 2000
            // gives 1,000,000.
            netMbps =  stat.pauseCount > 0 ? ((double) (stat.startTime - stat.baseTime))/((double) stat.pauseCount/1000) : 0;
            // The cutoff is 1,048,576. Below it the value is scaled as 10 times value over 1024,
            // so 1,000,000 prints "9,765.6 Kbits/sec"; above it the value is divided by 1024
            // twice.
            if (netMbps > 1024 * 1024)
            {
                stringBuilder.append(kbps.format(10.0*((double)netMbps)/1024/1024)).append(" Mbits/sec \n");
            }
            else
            {
                stringBuilder.append(kbps.format(10.0*((double)netMbps)/1024)).append(" Kbits/sec \n");
            }
            stringBuilder.append(context.getString(StringResources.stats_speed_total_thruput)).append(" ");
            // Total throughput uses all bytes (startTime) over cancelCount/1000 and is scaled with
            // the same cutoff as the network figure.
            mbps =  stat.cancelCount > 0 ? ((double) stat.startTime)/((double) stat.cancelCount/1000) : 0;
            if (mbps >  1024 * 1024)
            {
                stringBuilder.append(kbps.format(10.0*((double)mbps)/1024/1024)).append(" Mbits/sec \n");
            }
            else
            {
                stringBuilder.append(kbps.format(10.0*((double)mbps)/1024)).append(" Kbits/sec \n");
            }
            stringBuilder.append(context.getString(StringResources.stats_speed_thruput_increase)).append(" ");
            // The increase is total throughput over network throughput; for example, 2,000,000
            // over 1,000,000 prints "2.0X". A zero network figure leaves the value blank instead
            // of dividing.
            if(netMbps > 0)
            {
                stringBuilder.append(kbps.format(mbps /netMbps)).append("X \n");
            }
            else
            {
                stringBuilder.append(" \n");
            }
            lines.add(stringBuilder.toString());
        }

        // Hosts are sorted in the same descending natural order as the caches.
        Collections.sort(mergedHosts, Collections.reverseOrder());
        lines.add("\n---All Domains---");
        long totalSSLBytes = 0;
        long totalHTTPBytes = 0;
        long totalBytes = 0;
        long totalHTTPSRequests = 0;
        long totalHTTPBytesFromCache = 0;
        long totalHTTPCacheable = 0;
        long totalBytesFromCache = 0;
        long totalCellularTotal = 0;
        long totalCellularTotalFromCache = 0;
        long totalRoamingTotal = 0;
        long totalRoamingTotalFromCache = 0;
        long totalWifiTotal = 0;
        long totalWifiTotalFromCache = 0;
        long totalChunkedResponses = 0;
        long totalChunkedResponseBytes = 0;
        long totalConnections = 0;
        long totalConnectionTime = 0;
        count = 1;
        for(TransferStats stat : mergedHosts)
        {
            // totalBytes is only idle plus busy bytes; the totals later subtract
            // totalBytesFromCache from it to report bytes from the network.
            totalBytes += stat.idleTime + stat.busyTime;
            totalHTTPBytes += stat.busyTime;
            totalSSLBytes += stat.idleTime;
            totalHTTPSRequests += stat.syncCount;
            totalHTTPBytesFromCache += stat.flushCount;
            totalHTTPCacheable += stat.closeCount;
            totalBytesFromCache += stat.sentBytes;
            totalCellularTotal += stat.errorCount;
            totalCellularTotalFromCache += stat.retryTime;
            totalRoamingTotal += stat.lostBytes;
            totalRoamingTotalFromCache += stat.skipCount;
            totalWifiTotal += stat.readCount;
            totalWifiTotalFromCache += stat.writeCount;
            totalChunkedResponses += stat.maxSize;
            totalChunkedResponseBytes += stat.lastSize;
            totalConnections += stat.minTime;
            totalConnectionTime += stat.maxTime;
            originalBytesTotal += stat.peakTime;
            compressedBytesTotal += stat.pauseTime;
            videoRequestTotals += stat.retryCount;
            videoBytesSaved += stat.extraTime;

            stringBuilder.setLength(0);
            stringBuilder.append(pc.format(count++)).append(".");
            stringBuilder.append(stat.label);
            stringBuilder.append(stat.title).append("\n\n").append("total bytes: ");
            stringBuilder.append(pc.format(stat.seekCount)).append(" out ");
            stringBuilder.append(pc.format(stat.readTime)).append(" in\n");
            stringBuilder.append("ssl bytes: ");
            stringBuilder.append(pc.format(stat.busyTime)).append(" http ");
            stringBuilder.append(pc.format(stat.idleTime)).append(" https\n");
            stringBuilder.append("requests: ");
            stringBuilder.append(pc.format(stat.syncCount)).append(" total ");
            stringBuilder.append(pc.format(stat.flushCount)).append(" from-cache\n");
            stringBuilder.append("cacheable: ");
            stringBuilder.append(pc.format(stat.closeCount)).append(" requests ");
            stringBuilder.append(pc.format(stat.totalBytes)).append(" bytes\n");
            // The repeat-bytes line appears only for entries flagged active, and its tracked-bytes
            // part only when uptime is positive.
            if(stat.active)
            {
                stringBuilder.append("repeat cacheable bytes: ");
                stringBuilder.append(pc.format(stat.waitTime)).append(" repeat bytes ");
                if(stat.uptime > 0)
                {
                    stringBuilder.append(pc.format(stat.uptime)).append(" tracked bytes");
                }
                stringBuilder.append("\n");
            }
            // The chunk line is printed only when lastSize is positive, so hosts without chunked
            // bytes omit it.
            if(stat.lastSize > 0)
            {
                stringBuilder.append("processed chunks: ");
                stringBuilder.append(stat.maxSize);
                stringBuilder.append(" responses ");
                stringBuilder.append(pc.format(stat.lastSize)).append(" bytes\n");
            }
            stringBuilder.append("Connections: ");
            stringBuilder.append(stat.minTime);
            stringBuilder.append(" count ");
            // maxTime is shown through TextUtils2.formatDuration, while the connection count
            // minTime is appended raw without grouping.
            stringBuilder.append(TextUtils2.formatDuration(stat.maxTime));
            stringBuilder.append("\n");

            stringBuilder.append("Compression: ");
            stringBuilder.append(pc.format(stat.peakTime)).append(" original ");
            stringBuilder.append(pc.format(stat.pauseTime)).append(" compressed ");
            stringBuilder.append(stat.stallTime);
            stringBuilder.append(" requests ").append(stat.skipTime).append(" requests larger than original\n");

            stringBuilder.append("Video: ");
            stringBuilder.append(stat.retryCount);
            stringBuilder.append(" requests ");
            stringBuilder.append(pc.format(stat.extraTime)).append(" bytes saved\n");
            lines.add(stringBuilder.toString());
        }

        // The totals block is built only after both loops, because it needs their sums. It is then
        // inserted at index 0, ahead of the section blocks.
        StringBuilder sb = new StringBuilder("---Totals---\n" +
                "Caches: ");
        sb.append(pc.format(totalCount)).append(" total ");
        sb.append(pc.format(myCount)).append(" active ");
        sb.append(pc.format(cacheFileTotal)).append(" files\n" +
                "Bytes: ");
        sb.append(pc.format(totalSSLBytes)).append(" SSL ");
        sb.append(pc.format(totalHTTPBytes)).append(" NonSSL \n" +
                "Cellular: ");
        sb.append(pc.format(totalCellularTotal)).append(" total ");
        sb.append(pc.format(totalCellularTotalFromCache)).append(" from-cache \n" +
                "Roaming: ");
        sb.append(pc.format(totalRoamingTotal)).append(" total ");
        sb.append(pc.format(totalRoamingTotalFromCache)).append(" from-cache \n" +
                "WiFi: ");
        sb.append(pc.format(totalWifiTotal)).append(" total ");
        // Bytes from network is totalBytes minus bytes from cache; for example, 5000 minus 1200
        // prints "3,800". The cacheable share uses float division, so 40 of 160 requests prints
        // "25".
        sb.append(pc.format(totalWifiTotalFromCache)).append(" from-cache \n" +
                "Bytes from cache: ").append(pc.format(totalBytesFromCache)).append("\n" +
                "Bytes from Network: ").append(pc.format(totalBytes - totalBytesFromCache)).append("\n" +
                "\n" +
                "Domain requests: ").append(pc.format(totalHTTPSRequests)).append(" total ").append(pc.format(totalHTTPCacheable)).append(" cacheable (").append(df.format(((float) totalHTTPCacheable / totalHTTPSRequests) * 100)).append("%) ");
        sb.append(pc.format(totalHTTPBytesFromCache)).append(" from-cache \n" +
                "Cache requests: ");
        sb.append(pc.format(totalRequests)).append(" total ");
        // The cache request share is computed the same way; for example, 30 from cache out of 120
        // requests prints "25".
        sb.append(pc.format(totalRequestsFromCache)).append(" from-cache (").append(df.format(((float) totalRequestsFromCache / totalRequests) * 100)).append("%) ");
        sb.append(pc.format(totalCacheable)).append(" cacheable \n" +
                "Cache bytes: ");
        sb.append(pc.format(cachedBytesTotal)).append(" total ");
        sb.append(pc.format(totalFromCache)).append(" from-cache (").append(df.format(((float) totalFromCache / cachedBytesTotal) * 100)).append("%)\n" +
                "Processed chunks: ");
        sb.append(pc.format(totalChunkedResponses)).append(" responses ");
        sb.append(pc.format(totalChunkedResponseBytes)).append(" bytes\n" +
                "Connections: ");
        sb.append(pc.format(totalConnections)).append(" count ").append(TextUtils2.formatDuration(totalConnectionTime)).append("\n" +
                "\n" +
                "Original content length from network: ").append(pc.format(originalBytesTotal)).append("\n" +
                "Compressed content length from network: ").append(pc.format(compressedBytesTotal)).append("\n" +
                "Video: ").append(videoRequestTotals).append(" requests ").append(pc.format(videoBytesSaved)).append(" bytes saved");
        lines.add(0, sb.toString());

        stringBuilder.setLength(0);
        // Each add at index 0 pushes earlier insertions down one place, so the blank line ends up
        // between the header blocks and the totals.
        lines.add(0, "\n");

        // Byte counts are divided by 1,048,576 to show MB; for example, 12,582,912 bytes shows as
        // "12.00".
        Double megaByte = (1024 * 1024d);
        Double native_heap_allocated = (double)(Debug.getNativeHeapAllocatedSize())/megaByte;
        Double native_heap_size = (double)(Debug.getNativeHeapSize())/megaByte;
        Double native_heap_free_size = (double)(Debug.getNativeHeapFreeSize())/megaByte;

        Double total = Double.valueOf( Runtime.getRuntime().totalMemory()/megaByte);
        Double max = Double.valueOf( Runtime.getRuntime().maxMemory() / megaByte);
        Double free = Double.valueOf( Runtime.getRuntime().freeMemory()/megaByte);


        // df2 always shows exactly two decimals and keeps the default grouping, so 1536.5 prints
        // as "1,536.50".
        DecimalFormat df2 = new DecimalFormat();
        df2.setMaximumFractionDigits(2);
        df2.setMinimumFractionDigits(2);

        stringBuilder.append("heap native: \n  allocated: ").append(df2.format(native_heap_allocated)).append("MB of ").append(df2.format(native_heap_size)).append("MB (");
        stringBuilder.append(df2.format(native_heap_free_size)).append("MB free)");
        lines.add(0, stringBuilder.toString());
        stringBuilder.setLength(0);

        stringBuilder.append("memory: \n  allocated: ").append(df2.format(total)).append("MB of ").append(df2.format(max)).append("MB (");
        stringBuilder.append(df2.format(free)).append("MB free)");
        lines.add(0, stringBuilder.toString());
        stringBuilder.setLength(0);

        try
        {
            // Reads versionName for this app's own package; if the package lookup fails, the
            // header shows "unknown".
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            log.error("Getting the Brightlane version", e);
            version = "unknown";
        }
        stringBuilder.append("v").append(version).append("   ").append(sdf.format(new Date(System.currentTimeMillis())));
        stringBuilder.append("\n");
        stringBuilder.append("Android version: ").append(Build.VERSION.RELEASE).append("\n");
        // A non-empty model name override wins; otherwise the model_name system property is used,
        // and StringBuilder writes "null" if that property is unset.
        stringBuilder.append("Model name: ").append(MoboConfigInstance.get().getGlobal().getModelNameOverride() == null ||
                MoboConfigInstance.get().getGlobal().getModelNameOverride().isEmpty() ?
                System.getProperty("model_name") : MoboConfigInstance.get().getGlobal().getModelNameOverride()).append("\n");

        // Without an accountProvider, both GUID lines show a placeholder instead of failing.
        stringBuilder.append("Agent GUID: ").append(accountProvider != null ? accountProvider.getActualPreferences().agentGuid:
                "PreferencesManager not initialized").append("\n");
        stringBuilder.append("Owner GUID: ").append(accountProvider != null ? accountProvider.getActualPreferences().ownerGuid:
                "PreferencesManager not initialized").append("\n").append("Cache Directory: ");
        stringBuilder.append(System.getProperty("mobo_cache_dir"));

        stringBuilder.append("\n");

        GlobalConfig globalConfig =  MoboConfigInstance.get().getGlobal();
        // The SSL port replaces the plain console port only when getUseSSL is true.
        int mmcPort = globalConfig.getManagementConsolePort();
        if(globalConfig.getUseSSL())
        {
            mmcPort = globalConfig.getManagementConsoleSSLPort();
        }
        // The printed address joins the stored MMC_ADDRESS preference and the chosen port with a
        // colon.
        stringBuilder.append("\nMMC url: ").append(prefs.getString(PrefKey.MMC_ADDRESS)).append(":").append(mmcPort);
        stringBuilder.append("\nLast Post to MMC: ");
        if (accountProvider != null)
        {
            AgentPreferences agentPreferences = accountProvider.getActualPreferences();
            // lastMmcPostTime is passed straight to Date, so it is read as epoch milliseconds.
            stringBuilder.append(sdf.format(new Date(agentPreferences.lastMmcPostTime)));
        }
        else
        {
            stringBuilder.append("Preference not available");
            log.warn("Preferences not available");
        }
        // The Wifi interval is divided by 1000 before printing, so 300000 prints "300 seconds";
        // the cellular interval is appended unchanged.
        stringBuilder.append("\nMMC Post Interval Wifi: ").append(globalConfig.getManagementConsoleRequestInterval() / 1000L).append(" seconds");
        stringBuilder.append("\nPost MMC over Wifi only? ").append(globalConfig.isPostStatsToMmcOverWifiOnly());
        stringBuilder.append("\nMMC Post Interval Cellular: ").append(globalConfig.getMmcMinIntervalCellular()).append(" seconds\n\n");
        stringBuilder.append(CacheUtilities.getPhoneStatus(context, new ApnProxyMethod(), new LinkPropertiesWifiProxy()));
        stringBuilder.append("\n");
        // This header goes in last at index 0, so it becomes the first element of the list.
        lines.add(0, stringBuilder.toString());
        stringBuilder.setLength(0);
        // The by-app section is added with a plain add, so it follows All Domains, and it appears
        // only while the proxy service reports a connection.
        if (proxyService.isConnected())
        {
            lines.add("\n---Cached Domains by App---");
            count = 1;
            // Domains are sorted in descending natural order, like the other two lists.
            Collections.sort(domains, Collections.reverseOrder());
            for (TransferStats stat : domains)
            {
                stringBuilder.setLength(0);
                stringBuilder.append(pc.format(count++)).append(".");
                // Each block is headed by region, the app name set during the merges, not by the
                // host title.
                stringBuilder.append(stat.region).append("\n\n").append("total bytes: ");
                stringBuilder.append(pc.format(stat.seekCount)).append(" out ");
                stringBuilder.append(pc.format(stat.readTime)).append(" in\n");
                stringBuilder.append("ssl bytes: ").append(pc.format(stat.getBusyTime())).append(" http ").append(pc.format(stat.getIdleTime())).append(" https\n");
                stringBuilder.append("requests: ").append(pc.format(stat.getSyncCount())).append(" total ").append(pc.format(stat.getFlushCount())).append(" from-cache\n");
                stringBuilder.append("cacheable: ").append(pc.format(stat.getCloseCount())).append(" requests ").append(pc.format(stat.getTotalBytes())).append(" bytes\n");
                stringBuilder.append("video: ").append(stat.getRetryCount()).append(" requests ");
                stringBuilder.append(pc.format(stat.getExtraTime())).append(" bytes saved\n");
                if (stat.isActive())
                {
                    stringBuilder.append("repeat cacheable bytes: ").append(pc.format(stat.getWaitTime())).append(" repeat bytes ");
                    if (stat.getUptime() > 0)
                    {
                        stringBuilder.append(pc.format(stat.getUptime())).append(" tracked bytes");
                    }
                    stringBuilder.append("\n");
                }
                // The by-app chunk line checks lastSize, as the host section does.
                if (stat.getLastSize() > 0)
                {
                    stringBuilder.append("processed chunks: ").append(stat.getMaxSize()).append(" responses ").append(pc.format(stat.getLastSize())).append(" bytes\n");
                }
                lines.add(stringBuilder.toString());
            }
        }

        // Returns the inherited lines list after filling it, not a new list.
        return lines;
    }
}

/*
 * Sets each cache account's size limit, in MB, from a target share of disk space. allocate
 * measures the enabled accounts through the CacheBackend and scores each one by bytes served from
 * cache per byte cached. It then drops stale empty accounts, sorts by score and compares the
 * target with several totals to decide whether to prune, shrink, grow or enable accounts;
 * shrinking and removal start from the lowest ranked. The helpers return signed byte changes that
 * allocate folds into its running total before it publishes allocatedSize, usedSize and
 * targetSize. updateSpeedTier checks the global percent and the network policy, then runs allocate
 * under lock.
 */
package app.cache.usage;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;

import account.store.Account2;
import account.store.AccountHelper;
import f.g.q.j.database.ReadWriteDb;
import f.g.q.j.database.ResponseStore;
import app.agent.db.mapping.AbstractSqlDao;
import app.agent.db.mapping.DomainStatisticDao;
import app.agent.db.mapping.DomainStatisticSqlDao;
import app.cache.stats2.CacheStatsSnapshot;
import app.cache.stats2.ConnectionMetrics;
import app.cache.stats2.TimedName;
import app.prefs.NetworkPolicy;
import app.prefs.PlatformFlags;
import app.logging.LoggerProvider;
import app.cache.usage.account.AccountManager;
import app.core.usage.sync.AccountSyncManager;

import java.net.MalformedURLException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

/**
 * Distributes the cache disk budget over the accounts, ranking them by the bytes served from cache
 * per byte of cache they use.
 */
public class DynamicCacheAllocator {
    public static final  Logger               logger                       =
            LoggerProvider.INSTANCE.loggerFactory.getLogger(DynamicCacheAllocator.class.getSimpleName());
    /**
     * When true, every allocation re-measures each account's cache size through the backend, and
     * shrinking a limit below that size asks the backend to publish; when false, a shrink just
     * caps the recorded size.
     */
    public final         boolean              dynamicEnabled;
    public final         app.account.store.AccountManager    accountRepository;
    public final         AccountManager       cacheStore;
    /**
     * Source of per-domain served-byte summaries; flushed and closed inside updateUsageStats.
     */
    public final         ReadWriteDb          usageStore;
    /**
     * Cast to DomainStatisticDao and AbstractSqlDao in allocate: flushed, queried for stale
     * domains and top sites, then closed in allocate's finally.
     */
    public final         ResponseStore        accountIndex;
    public final         GlobalConfig         config;
    public final         NetworkPolicy        networkPolicy;

    /** The sum of all account limits (in bytes) */
    public final         AtomicLong           allocatedSize                = new AtomicLong();

    /** The sum of used cache disk space (in bytes) */
    public final         AtomicLong           usedSize                     = new AtomicLong();

    /** The space targeted for caching (in bytes) */
    public final         AtomicLong           targetSize                   = new AtomicLong();

    /**
     * Monitor that updateSpeedTier holds for a whole allocate run.
     */
    public final         Object               lock                         = new Object();

    /**
     * Share, in percent, of free plus used bytes that allocate targets; e.g. 20 with 8 GB free and
     * 2 GB used gives a 2 GB target.
     */
    public               int                  percent                      = 0;

    /**
     * Wall-clock millis of the last ranked-account dump; starting at 0 makes the first check in
     * shouldLog pass.
     */
    public               long                 lastLogTime                  = 0;
    /**
     * Set when the target falls below the configured minimum target size, at which point all
     * accounts are removed; disabledLogged limits the warning to one per disabled spell.
     */
    public               boolean              cachingDisabled              = false;
    public               boolean              disabledLogged               = false;
    /**
     * Accounts enabled or created by enableAccounts during the current allocate run; reset at its
     * start and used for the final max-count check.
     */
    public               int                  addedCount                   = 0;
    /**
     * Measures account cache sizes, saves disabled accounts and publishes when a limit drops below
     * usage.
     */
    public final         CacheBackend         backend;


    public DynamicCacheAllocator(boolean dynamicEnabled, app.account.store.AccountManager accountRepository,
                                 AccountManager store,
                                 ReadWriteDb usageStore,
                                 ResponseStore accountIndex,
                                 GlobalConfig config,
                                 int percent,
                                 NetworkPolicy networkPolicy,
                                 CacheBackend backend) {
        this.accountRepository = accountRepository;
        this.networkPolicy = networkPolicy;
        this.cacheStore = store;
        this.usageStore = usageStore;
        this.accountIndex = accountIndex;
        this.config = config;
        this.dynamicEnabled = dynamicEnabled;
        this.percent = percent;
        this.backend = backend;
    }

    /**
     * Allocates cache limits to the enabled accounts.
     *
     * @param freeSpace free disk space in bytes
     * @return the total allocated size in bytes, or 0 when dynamic allocation is disabled
     */
    public long updateSpeedTier(long freeSpace) {

        // A global default percent of 0 or a disabled network policy skips allocation and reports
        // nothing allocated.
        if (MoboConfigInstance.get().getGlobal().getDynamicCacheTotalSizePercentDefault() == 0 || !networkPolicy.isEnabled()) {
            logger.warn("Dynamic allocation disabled: dcapct={} caching={}",
                        MoboConfigInstance.get().getGlobal().getDynamicCacheTotalSizePercentDefault(),
                        !networkPolicy.isEnabled());
            return 0;
        }
        // allocate changes shared fields (addedCount, log state, the atomics), so runs started
        // here happen one at a time.
        synchronized (lock) {
            return allocate(freeSpace);
        }
    }

    /**
     * Ranks the accounts and grows, shrinks, adds or removes accounts so that the allocation
     * matches the target size.
     */
    public final long allocate(long freeSpace) {
        // Checked again because allocate is public and can be called without going through
        // updateSpeedTier.
        if (!networkPolicy.isEnabled()) {
            logger.warn("Caching not enabled, skipping DCA");
            return 0;
        }
        // Counter starts fresh for each run; enableAccounts increments it.
        addedCount = 0;
        long totalAllocatedSize;
        try {
            List<Account2> accounts = ((AccountSyncManager) cacheStore).getEnabledAccounts();
            // The default per-account cap converted from MB to bytes (1048576 per MB), the unit
            // that every total below uses.
            long maxSize = config.getDynamicCacheDefaultMaxMB() * 1048576L;
            int minSize_mb = config.getDynamicCacheMinSizeMB();
            HashMap<String, Integer> urlIndexMap = new HashMap<>();
            ArrayList<RankedAccount> rankedAccounts = new ArrayList<>();
            long totalUsedSize = 0;
            long totalMaxSize = 0;
            totalAllocatedSize = 0;
            long totalOptimumSize = 0;
            long totalMinSize = 0;
            for (int i = 0; i < accounts.size(); i++) {
                Account2 account = accounts.get(i);
                // Position of each account in rankedAccounts by URL; updateUsageStats uses it to
                // attach statistics and enableAccounts uses it to skip sites that are already
                // ranked.
                urlIndexMap.put(account.getUrl(), i);
                RankedAccount rankedAccount = new RankedAccount();
                rankedAccount.account = account;
                if (dynamicEnabled) {
                    account.setCacheSize(backend.getAccountSize(account));
                }
                if (account.getCacheSize() > 0) {
                    // Provisional score for accounts without usage stats: 1/size, so smaller
                    // caches rank higher; updateUsageStats replaces it with served bytes per
                    // cached byte when stats exist.
                    rankedAccount.ratio = 1f / account.getCacheSize();
                } else {
                    rankedAccount.ratio = 0f;
                }
                // Ten percent above current usage, e.g. 100 MB used gives 110 MB.
                rankedAccount.minAllocation = (long) (account.getCacheSize() * 1.1f);
                // These totals drive the branch choice below; for 100 MB used, a 50 MB min size
                // and a 200 MB default max, the account adds 200 MB to totalMaxSize, 110 MB to
                // totalOptimumSize and 100 MB to totalMinSize, and its cacheMax to
                // totalAllocatedSize.
                totalMaxSize += Math.max(maxSize, rankedAccount.minAllocation);
                totalAllocatedSize += account.getCacheMax() * 1048576L;
                // Negative sizes count as zero in the used total.
                totalUsedSize += Math.max(account.getCacheSize(), 0);
                long minSize = minSize_mb * 1048576L;
                totalOptimumSize += Math.max(minSize, rankedAccount.minAllocation);
                totalMinSize += Math.max(minSize, account.getCacheSize());
                rankedAccounts.add(rankedAccount);
            }

            // Must run before removeStaleAccounts, which needs dailyBytes and removes list
            // entries, shifting the positions stored in urlIndexMap.
            updateUsageStats(rankedAccounts, urlIndexMap);

            // accounts whose domain has not been updated since this date are stale
            Calendar calendar = Calendar.getInstance();
            // Freshness cutoff in hours, shared by the stale-account check and by enableAccounts'
            // top-site filter.
            calendar.add(Calendar.HOUR_OF_DAY, -config.getDynamicCacheDomainFreshnessHours());
            long earliestDate = calendar.getTimeInMillis();
            ArrayList<Account2> accountsToRemove = new ArrayList<>();

            ((AbstractSqlDao) accountIndex).flush();
            removeStaleAccounts(accountIndex, rankedAccounts, urlIndexMap, earliestDate, accountsToRemove);

            int minAccountCount = config.getDynamicCacheMinAccountCount();
            // Min size multiplied by the minimum account count, in bytes; used only to choose a
            // log message in the last branch.
            long minTotalAllocation = config.getDynamicCacheMinSizeMB() * 1048576L * minAccountCount;
            // The one-element array lets rankAccounts return the summed minimum need of the top
            // minAccountCount accounts together with the sorted array.
            long[] minimumAccountAllocation = {0};// output of rankAccounts
            // Rank accounts by cache savings vs. cache size ratio
            RankedAccount[] sortedAccounts = rankAccounts(rankedAccounts, minAccountCount, minSize_mb, minimumAccountAllocation);
            // Multiplication happens before the integer division by 100.
            long targetSize = (freeSpace + totalUsedSize) * percent / 100;

            // The ranked dump runs at debug level or once per configured interval, and resets the
            // interval clock.
            if (logger.isDebugEnabled() || shouldLog()) {
                logger.warn("Ranked accounts:");
                for (RankedAccount account : sortedAccounts) {
                    logger.warn("DCA: " + account.toString());
                }
                lastLogTime = System.currentTimeMillis();
            }

            // Candidate new sites, capped at the smaller of the top-site limit and the max account
            // count.
            List<TimedName> topSites = ((DomainStatisticDao) accountIndex).getTotalsByAccessPoint(Math.min(
                    config.getDataUsageResourceTrackingTopSiteLimit(),
                    config.getDynamicCacheMaxAccountCount()));

            // number of ranked accounts that remain after the adjustments below
            int rankedCount;
            // Too many ranked accounts: keep the top max and remove the rest, e.g. 12 ranked with
            // a max of 10 leaves rankedCount 10 and prunes indices 10 and 11.
            if (sortedAccounts.length > config.getDynamicCacheMaxAccountCount()) {
                int maxAccountRemoveCount = sortedAccounts.length - config.getDynamicCacheMaxAccountCount();
                logger.warn("Pruning accounts: {} ranked accounts, max {}, removing {}", sortedAccounts.length,
                            config.getDynamicCacheMaxAccountCount(), maxAccountRemoveCount);
                rankedCount = sortedAccounts.length - maxAccountRemoveCount;
                // remove lowest ranked accounts above the maximum
                totalAllocatedSize += pruneAccounts(rankedCount, sortedAccounts, sortedAccounts.length);
            } else if (freeSpace / 1048576L < config.getMinFreeSpaceMB()) {
                // Free space in MB under the configured floor removes every ranked account and
                // zeroes the target.
                logger.warn("Free space below minimum allowed, removing accounts freeSpace={} minFreeSpaceMB={}", freeSpace,
                            config.getMinFreeSpaceMB());
                totalAllocatedSize += pruneAccounts(0, sortedAccounts, sortedAccounts.length);
                targetSize = 0;
                rankedCount = 0;
            } else if (targetSize > totalMaxSize && targetSize > totalAllocatedSize) {
                // add accounts
                logger.warn("Adding accounts, targetSize={} totalMaxSize={} totalAllocatedSize={}", targetSize, totalMaxSize, totalAllocatedSize);
                // The target exceeds both every account at its cap and the current allocation, so
                // each account grows up to max(default max, minAllocation) and the remainder goes
                // to enabling or creating accounts for fresh top sites.
                rankedCount = sortedAccounts.length;
                // grownSize is the allocation after growth; enableAccounts gets only what is still
                // missing.
                long grownSize = totalAllocatedSize + growAccounts(targetSize - totalAllocatedSize, maxSize, sortedAccounts, sortedAccounts.length, true);
                totalAllocatedSize = grownSize + enableAccounts(targetSize - grownSize, topSites, maxSize, urlIndexMap,
                                                                earliestDate, true);
            } else {
                // The target is within the caps; the sub-case depends on whether it covers
                // totalMinSize, the ranked minimum or only less.
                rankedCount = sortedAccounts.length;
                // The target covers every account at max(min size, used).
                if (targetSize >= totalMinSize) {
                    // increase accounts and add
                    long growAddedSize;
                    boolean limitAllocations;
                    // Above the optimum only the surplus is spread, each account capped at its
                    // minAllocation (entireDelta false); e.g. a 1000 MB target against a 900 MB
                    // optimum grows by up to 100 MB.
                    if (targetSize > totalOptimumSize) {
                        long increase = targetSize - totalOptimumSize;
                        logger.warn("Increasing allocated by {} targetSize={} totalMinSize={}", increase, targetSize, totalMinSize);
                        growAddedSize = growAccounts(increase, maxSize, sortedAccounts, rankedCount, false);
                        totalAllocatedSize += growAddedSize;
                        limitAllocations = false;
                    } else {
                        logger.warn("No room to increase, targetSize={} totalMinSize={} totalOptimumSize={}", targetSize,
                                    totalMinSize, totalOptimumSize);
                        growAddedSize = 0;
                        // With no headroom, any later shrink may cut accounts to the plain min
                        // size instead of their minAllocation.
                        limitAllocations = true;
                    }
                    // Space left after the minimums and growth goes to re-enabling existing
                    // accounts; no new accounts are created here.
                    if (targetSize > totalMinSize + growAddedSize) {
                        // add accounts
                        logger.warn("Adding new accounts, targetSize={} totalMinSize={} deltaAllocated={}", targetSize,
                                    totalMinSize, growAddedSize);
                        totalAllocatedSize += enableAccounts(targetSize - totalMinSize - growAddedSize, topSites, maxSize,
                                                             urlIndexMap, earliestDate, false);
                    }
                    // If the allocation now exceeds the target, the lowest ranked accounts shrink
                    // by the difference.
                    if (targetSize < totalAllocatedSize) {
                        long decrease = totalAllocatedSize - targetSize;
                        logger.warn("Decreasing allocated by {} targetSize={} totalMinSize={} totalAllocatedSize={}",
                                    decrease, targetSize, totalMinSize, totalAllocatedSize);
                        totalAllocatedSize += shrinkAccounts(decrease, minSize_mb, sortedAccounts, rankedCount,
                                                             limitAllocations);
                    }
                } else if (targetSize >= minimumAccountAllocation[0]) {
                    // The target is below totalMinSize but still covers the minimums of the top
                    // minAccountCount accounts.
                    logger.warn("Removing accounts, targetSize={} minAccountUsed={}", targetSize, minimumAccountAllocation[0]);
                    // remove lowest ranked accounts beyond the minimum count until the allocation fits
                    if (sortedAccounts.length > 0) {
                        // Walks up from the lowest ranked, never touching the first
                        // minAccountCount, and stops once the allocation fits; rankedCount ends at
                        // the last removed index so the shrink that follows sees only survivors.
                        for (int i = rankedCount - 1; i >= minAccountCount; i--) {
                            long addSize = sortedAccounts[i].account.getCacheMax() * 1048576L;
                            removeAccount(accountsToRemove, sortedAccounts[i].account);
                            totalAllocatedSize -= addSize;
                            rankedCount = i;
                            if (totalAllocatedSize <= targetSize) {
                                break;
                            }
                        }
                        // Removal down to the protected accounts can still leave too much
                        // allocated, so the survivors shrink toward the plain minimum.
                        if (totalAllocatedSize > targetSize) {
                            logger.warn("decreaseAllocated: totalAllocatedSize={} targetSize={}", totalAllocatedSize, targetSize);
                            totalAllocatedSize += shrinkAccounts(totalAllocatedSize - targetSize, minSize_mb, sortedAccounts,
                                                                 rankedCount, true
                            );
                        }
                    }
                } else {
                    // The target is below even the ranked minimum; both log cases lead to the same
                    // action.
                    if (targetSize < minTotalAllocation) {
                        logger.warn("Less than minimum accounts, doing nothing, targetSize={} minAccountSize={}", targetSize,
                                    minTotalAllocation);
                    } else {
                        logger.warn("Minimum accounts, targetSize={} minAccountSize={}", targetSize, minTotalAllocation);
                    }
                    // Survivors are the first minAccountCount accounts, or all if fewer are
                    // ranked; everything beyond is pruned, then the survivors shrink toward min
                    // size by the amount still over the target.
                    int keptCount = Math.min(minAccountCount, rankedCount);
                    long prunedSize = totalAllocatedSize + pruneAccounts(minAccountCount, sortedAccounts, rankedCount);
                    totalAllocatedSize = prunedSize + shrinkAccounts(prunedSize - targetSize, minSize_mb, sortedAccounts, keptCount,
                                                                     true
                    );
                    rankedCount = keptCount;
                }
            }

            // Accounts added this run plus surviving ranked ones may not exceed the max; the
            // excess comes off the lowest surviving ranked accounts and never exceeds rankedCount,
            // e.g. 9 ranked and 3 added with a max of 10 removes ranked indices 7 and 8.
            if (addedCount + rankedCount > config.getDynamicCacheMaxAccountCount()) {
                int removeCount = Math.min(rankedCount, addedCount + rankedCount - config.getDynamicCacheMaxAccountCount());
                logger.warn("Pruning accounts: {} ranked accounts, {} added accounts, max {}, removing {}", rankedCount, addedCount, config.getDynamicCacheMaxAccountCount(), removeCount);

                // remove lowest ranked accounts above the maximum
                totalAllocatedSize += pruneAccounts(rankedCount - removeCount, sortedAccounts, rankedCount);
            }
            String diffVerbose = String.format("%,d free + %,d used * %d%% = %,d target, %,d allocated", freeSpace, totalUsedSize,
                                               percent, targetSize, totalAllocatedSize);
            logger.warn(diffVerbose);
            // The results go to the atomic fields that enableAccount reads.
            allocatedSize.set(totalAllocatedSize);
            usedSize.set(totalUsedSize);
            this.targetSize.set(targetSize);
            ((AccountSyncManager) cacheStore).refresh();
            // Below the configured minimum target, every account the store still lists is removed
            // and caching is flagged off; the first run warns and later runs log at debug.
            long minTargetSize = config.getDynamicCacheMinTargetSizeMB() * 1048576L;
            if (minTargetSize > targetSize) {
                cachingDisabled = true;
                // target is below the minimum: remove the remaining accounts
                ArrayList<Account2> accounts2 = ((AccountSyncManager) cacheStore).getAccounts();
                for (Account2 account : accounts2) {
                    removeAccount(((AccountSyncManager) cacheStore).getAccounts(), account);
                }
                if (!disabledLogged) {
                    logger.warn("Disabling caching: targetSize={} > minTargetSize={}", targetSize, minTargetSize);
                    disabledLogged = true;
                } else {
                    logger.debug("Disabled caching: targetSize={} > minTargetSize={}", targetSize, minTargetSize);
                }
            } else {
                // Recovery clears both flags so a later disable warns again.
                if (cachingDisabled) {
                    logger.warn("Re-enable caching, targetSize={} minTargetSize={}", targetSize, minTargetSize);
                }
                cachingDisabled = false;
                disabledLogged = false;
            }

        } catch (SQLException e) {
            // An SQL failure ends the run with 0; the finally still closes accountIndex whether or
            // not it was flushed.
            logger.error("Allocation error", e);
            return 0;
        } finally {
            ((AbstractSqlDao) accountIndex).close();
        }

        return totalAllocatedSize;
    }

    /**
     * Loads the recent usage statistics and updates each ranked account's bytes served from cache and ratio.
     */
    public final void updateUsageStats(ArrayList<RankedAccount> rankedAccounts, Map<String, Integer> urlIndexMap) throws SQLException {
        try {
            // The statistics window runs from now back by the configured cutoff days.
            Calendar calendar = Calendar.getInstance();
            long currentDate = calendar.getTimeInMillis();
            calendar.add(Calendar.DATE, -config.getDataUsageStatisticsCutoffDays());
            long earliestDate = calendar.getTimeInMillis();

            ((AbstractSqlDao) usageStore).flush();

            // The third argument to findDomainSummaries is 100 under J2ObjC and 0 otherwise.
            List<CacheStatsSnapshot> topSites = null;
            if (!PlatformFlags.isJ2objc()) {
                topSites = ((DomainStatisticSqlDao) usageStore).findDomainSummaries(earliestDate, currentDate, 0);
            } else {
                topSites = ((DomainStatisticSqlDao) usageStore).findDomainSummaries(earliestDate, currentDate, 100);

            }
            for (int i = 0; i < topSites.size(); i++) {
                String domain = topSites.get(i).host;
                if (domain != null) {
                    String url = "http://" + domain + "/";
                    Integer nullIndex = urlIndexMap.get(url);
                    if (nullIndex != null) {
                        int index = nullIndex;
                        RankedAccount rankedAccount = rankedAccounts.get(index);
                        rankedAccount.dailyBytes = topSites.get(i).bytesFromCache;
                        // The ratio is replaced only when both values are positive, e.g. 50 MB
                        // served from a 25 MB cache gives 2.0; otherwise the 1/size score stays.
                        if (rankedAccount.dailyBytes > 0 && rankedAccount.account.cacheSize > 0) {
                            rankedAccount.ratio = (float) rankedAccount.dailyBytes / rankedAccount.account.cacheSize;
                        }
                    }
                } else {
                    // Summaries without a host are only logged.
                    logger.info("Cached domain not in top daily list: {}", domain);
                }

            }
        } finally {
            ((AbstractSqlDao) usageStore).close();
        }
    }

    /**
     * Removes empty, unused accounts whose domain was last updated before {@code earliestDate}.
     */
    public final void removeStaleAccounts(ResponseStore accountStore, ArrayList<RankedAccount> rankedAccounts, Map<String, Integer> urlIndexMap, long earliestDate, List<Account2> removes2) throws SQLException {
        // Only accounts with nothing cached and no served bytes are candidates.
        for (int i = 0; i < rankedAccounts.size(); i++) {
            RankedAccount rankedAccount = rankedAccounts.get(i);
            Account2 account = rankedAccount.account;
            if (account.cacheSize == 0 && rankedAccount.dailyBytes == 0) {
                // strip the "http://" prefix and the trailing slash
                String domain = account.url.substring(7, account.url.length() - 1);
                List<ConnectionMetrics> domains = ((DomainStatisticDao) accountStore).getByDomain(domain);
                if (domains.size() > 0) {
                    ConnectionMetrics wasUpdated = domains.get(0);
                    // The first entry's cacheHits is compared as a timestamp with the freshness
                    // cutoff, and older means stale; with no entries the account is kept.
                    if (wasUpdated.cacheHits < earliestDate) {
                        // Removal shifts later list positions while the map keeps the old indices,
                        // so after this call allocate uses the map only for key lookups; i--
                        // revisits the element that moved into slot i.
                        rankedAccounts.remove(i);
                        urlIndexMap.remove(account.url);
                        logger.info("Removing account: {} lastUpdateDate={} freshnessCutoff={}", account, wasUpdated.cacheHits,
                                    earliestDate);
                        removeAccount(removes2, account);
                        i--;
                    }
                }
            }
        }
    }

    /**
     * Whether the ranked account log interval has passed.
     */
    public final boolean shouldLog() {
        // True once the configured interval has passed since lastLogTime.
        return lastLogTime < System.currentTimeMillis() - config.getDynamicCacheRankedAccountLogIntervalMS();
    }

    /**
     * Enables the account only if the unallocated part of targetSize covers its cacheMax in bytes;
     * a null account or too little room does nothing, and the warning appears only when it was
     * disabled before.
     */
    public void enableAccount(Account2 account) {
        if (account != null && targetSize.longValue() - allocatedSize.longValue() >= account.cacheMax * 1048576L) {
            if (!account.getEnabled()) {
                logger.warn("Enabling: {}", account.url);
            }
            // allocatedSize grows before the store update, so the next call sees the reduced room.
            allocatedSize.addAndGet(account.cacheMax * 1048576L);
            account.setEnabled(true);
            ((AccountSyncManager) cacheStore).updateAccount(account);
            ((AccountSyncManager) cacheStore).refresh();
        }
    }

    /**
     * Shrinks the accounts, lowest ranked first, by up to {@code delta} bytes.
     *
     * @return the (negative) change of the allocated size in bytes
     */
    public final long shrinkAccounts(long delta, int MinSize_MB, RankedAccount[] rankedAccounts, int mainAccountsIdx, boolean minimumOnly) {
        // A negative delta frees nothing.
        if (delta < 0) {
            return 0;
        }
        long changeTotal = 0;
        // Walks from the lowest ranked of the first mainAccountsIdx accounts upward; changeTotal
        // counts the freed bytes as a positive number.
        for (int i = mainAccountsIdx - 1; i >= 0; i--) {
            long alMin = MinSize_MB * 1048576L;
            // The floor is the min size alone when minimumOnly; otherwise it is also at least the
            // account's minAllocation.
            if (!minimumOnly) {
                alMin = Math.max(rankedAccounts[i].minAllocation, alMin);
            }
            long cEvery = rankedAccounts[i].account.cacheMax * 1048576L;
            long adjust = cEvery - alMin;
            // If this account can cover the rest, it drops by the remaining amount rounded up to
            // whole MB and the loop ends; e.g. 30 MB still needed from an account at 100 MB with a
            // 50 MB floor leaves it at 70 MB.
            if (changeTotal + adjust > delta) {
                int cacheSize_down_MB = (int) Math.ceil(((double) delta - changeTotal) / 1048576.0);
                changeTotal -= resizeAccount(rankedAccounts[i].account, rankedAccounts[i].account.cacheMax - cacheSize_down_MB);
                break;
            }
            // Otherwise the account goes down to its floor; accounts already at or below it are
            // left alone.
            if (adjust > 0) {
                changeTotal -= resizeAccount(rankedAccounts[i].account, (int) (alMin / 1048576L));
            }
        }
        // Negated so callers can add it to their allocation total.
        return -changeTotal;
    }

    /**
     * Grows the accounts, highest ranked first, by up to {@code delta} bytes.
     *
     * @return the change of the allocated size in bytes
     */
    public final long growAccounts(long delta, long MaxSize, RankedAccount[] rankedAccounts, int mainAccountsIdx, boolean entireDelta) {
        // A negative delta grows nothing.
        if (delta < 0) {
            return 0;
        }
        long changeTotal = 0;
        // Highest ranked first; the cap is max(minAllocation, MaxSize) when entireDelta and only
        // minAllocation otherwise.
        for (int i = 0; i < mainAccountsIdx; i++) {
            long maxRate = entireDelta ? Math.max(rankedAccounts[i].minAllocation, MaxSize) : rankedAccounts[i].minAllocation;
            long availableSpace = maxRate - rankedAccounts[i].account.cacheMax * 1048576L;
            // E.g. with a delta of 150 MB and caps of 200 MB, an account at 100 MB fills to 200
            // MB, the next at 120 MB grows by the remaining 50 MB to 170 MB, and the loop returns
            // 150 MB.
            if (changeTotal + availableSpace >= delta) {
                // Rounding down to whole MB, here and for full accounts, can leave the result just
                // short of delta.
                int cacheSize_up_MB = (int) Math.floor(((double) delta - changeTotal) / 1048576.0);
                changeTotal += resizeAccount(rankedAccounts[i].account, rankedAccounts[i].account.cacheMax + cacheSize_up_MB);
                break;
            }
            // full
            if (availableSpace > 0) {
                int cacheSize = (int) Math.floor(maxRate / 1048576.0);
                changeTotal += resizeAccount(rankedAccounts[i].account, cacheSize);
            }
        }
        // The sum of changes as reported by resizeAccount, which reads back the stored limit.
        return changeTotal;
    }

    /**
     * Sorts the accounts by ratio, highest first, and adds the minimum allocation of the first
     * {@code mainAccountsCount} accounts to {@code minimumAllocation[0]}.
     */
    public final RankedAccount[] rankAccounts(ArrayList<RankedAccount> rankedAccounts, int mainAccountsCount, long minSize_mb, long[] minimumAllocation) {
        RankedAccount[] sortedAccounts = new RankedAccount[rankedAccounts.size()];
        rankedAccounts.toArray(sortedAccounts);
        // compareTo orders by descending ratio, so index 0 has the most bytes served per cached
        // byte.
        Arrays.sort(sortedAccounts);
        // Adds the larger of min size and current cache size for each of the top mainAccountsCount
        // accounts onto minimumAllocation[0]; e.g. accounts using 30 MB and 80 MB with a 50 MB min
        // add 130 MB.
        int accountUsedMinSize = Math.min(mainAccountsCount, sortedAccounts.length);
        for (int i = 0; i < accountUsedMinSize; i++) {
            minimumAllocation[0] += Math.max(1048576 * minSize_mb, sortedAccounts[i].account.cacheSize);
        }
        return sortedAccounts;
    }

    /**
     * Disables accounts known to the server, removes the others.
     */
    public final void removeAccount(List<Account2> removes, Account2 account) {
        Logger accountHelperLog = AccountHelper.LOG;
        // Accounts with a nonzero serverOid are kept but disabled and saved through the backend
        // with keepContext true; the others are removed from the store, which receives the removes
        // list.
        if (account.serverOid != 0L) {
            logger.info("Disabling account: {} {}", account.url, account.cacheMax);
            account.setEnabled(false);
            ((AccountSyncManager) cacheStore).updateAccount(account);
            backend.saveAccount(account, true);
        } else {
            logger.info("Removing account: {} {}", account.url, account.cacheMax);
            ((AccountSyncManager) cacheStore).removeAccount(account, removes);
        }
    }

    /**
     * Removes the ranked accounts from index {@code mainAccountsCount} up to {@code accounts}.
     *
     * @return the (negative) change of the allocated size in bytes
     */
    public final long pruneAccounts(int mainAccountsCount, RankedAccount[] rankedAccountArray, int accounts) {
        List<Account2> accountsToRemove = new ArrayList<>();
        long addSize = 0;
        // Removes indices mainAccountsCount to accounts-1, and an empty range returns 0; e.g.
        // three accounts at 100 MB each return -300 MB.
        for (int i = mainAccountsCount; i < accounts; i++) {
            long cacheSize_byte = rankedAccountArray[i].account.cacheMax * 1048576L;
            removeAccount(accountsToRemove, rankedAccountArray[i].account);
            addSize -= cacheSize_byte;
        }

        return addSize;
    }

    /**
     * Updates the account's cache limit and saves it.
     *
     * @return the change of the limit in bytes
     */
    public final long resizeAccount(Account2 account, int allocatedSize_down_mb) {
        int prevSize_mb = account.cacheMax;
        // Equal sizes skip all work and return 0.
        if (prevSize_mb != allocatedSize_down_mb) {
            // limitCacheMax also gets the configured max size, so the stored value is read back
            // and used for the checks and the returned delta.
            account.limitCacheMax(allocatedSize_down_mb, config.getMaxSize());
            allocatedSize_down_mb = account.cacheMax;

            ((AccountSyncManager) cacheStore).updateAccount(account);
            logger.info("Account {} CacheMax from {} to {}", account.url, prevSize_mb, allocatedSize_down_mb);

            // Without dynamic measurement, the recorded cache size is capped at the new limit.
            if (!dynamicEnabled) {
                if (account.cacheSize > allocatedSize_down_mb * 1048576L) {
                    account.cacheSize = allocatedSize_down_mb * 1048576L;
                }
            }
            // With dynamic measurement, a cache already larger than the new limit triggers a
            // backend publish with an empty file set.
            if (dynamicEnabled && account.cacheSize > allocatedSize_down_mb * 1048576L) {
                backend.publish(accountRepository, account.accountId, new HashSet<>());
            }
        }
        // E.g. going from 100 MB to 70 MB returns -30 MB in bytes.
        return (allocatedSize_down_mb - prevSize_mb) * 1048576L;
    }

    /**
     * Enables existing or, if {@code createMissing}, creates accounts for fresh top sites until {@code toAdd}
     * bytes are used.
     *
     * @return the added allocation in bytes
     */
    public final long enableAccounts(long toAdd, List<TimedName> topSites, long MaxSize, Map<String, Integer> urlIndexMap, long earliestDate, boolean createMissing) {
        long addSize = 0;
        for (int i = 0; i < topSites.size(); i++) {
            // Only sites created after the freshness cutoff and not already ranked are considered.
            if (topSites.get(i).createdAt > earliestDate) {
                String url = "http://" + topSites.get(i).name + "/";
                if (!urlIndexMap.containsKey(url)) {
                    // Each site counts as a full MaxSize, and the method returns as soon as one
                    // more would exceed toAdd; e.g. toAdd 500 MB and MaxSize 200 MB stops after
                    // two sites with 400 MB.
                    long newSize = addSize + MaxSize;
                    if (newSize > toAdd) {
                        return addSize;
                    }
                    try {
                        Account2[] found;
                        try {
                            // Lookup failures are rethrown unchecked, so they pass through
                            // allocate's SQLException handler.
                            found = ((AccountSyncManager) cacheStore).accountDao.findAllByUrl(url);
                        } catch (Exception e) {
                            AccountSyncManager.LOG.warn("Error adding incoming Account to store", e);
                            throw new RuntimeException(e);
                        }
                        ArrayList<Account2> accounts = new ArrayList<>(found.length);
                        Collections.addAll(accounts, found);
                        // An existing account is enabled and resized to MaxSize; a new account is
                        // created for an unknown site only when createMissing is set.
                        if (accounts.size() > 0) {
                            Account2 account = accounts.get(0);
                            logger.info("Enabling account: {}", account.url);
                            account.setEnabled(true);
                            resizeAccount(account, (int) (MaxSize / 1048576L));
                            ((AccountSyncManager) cacheStore).updateAccount(account);
                            addSize = newSize;
                        } else if (createMissing) {
                            logger.info("Creating account: {}", topSites.get(i).name);
                            // A MalformedURLException here skips the site, leaving both addSize
                            // and addedCount unchanged.
                            AccountHelper.addAccount(url, true, null, cacheStore);
                            addSize = newSize;
                        }
                        // Counted only when the site was enabled or created.
                        if (accounts.size() > 0 || createMissing) {
                            addedCount++;
                        }
                    } catch (MalformedURLException e) {
                        // skip sites whose URL cannot be used for an account
                    }
                }
            }
        }
        return addSize;
    }

    /**
     * Working record that pairs an account with its score; Comparable is raw, so compareTo casts
     * its argument to RankedAccount.
     */
    public static class RankedAccount implements Comparable {
        /**
         * Bytes served from cache during the statistics window, 0 when the site had no summary.
         */
        public long     dailyBytes;
        public Account2 account;
        /**
         * Boxed score that compareTo unboxes; allocate sets it for every entry.
         */
        public Float    ratio;
        /**
         * 110% of the measured cache size, in bytes.
         */
        public long     minAllocation;

        /** Orders by ratio, highest first. */
        @Override
        public int compareTo(Object other) {
            return ((RankedAccount) other).ratio.compareTo(ratio);
        }

        @Override
        public String toString() {
            // One line per account for the ranked dump in allocate.
            return String.format("%s cache_max=%d | bytes_save=%d / account_size=%d = ratio=%.4f", account.url, account.cacheMax, dailyBytes, account.cacheSize, ratio);


        }

    }
}

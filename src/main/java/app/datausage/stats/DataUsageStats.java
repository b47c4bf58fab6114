/*
 * Builds data-usage summaries for a stats screen from two AccountFileDao stores (primary and
 * secondary), domain, resource and response-hash stores, a live aggregation snapshot and
 * per-account data. The gather methods query one time window at a time and merge each row into a
 * shared list of TransferStats. A row joins an existing entry when its source and date match, plus
 * its referrer domain when the per-site preference is on; otherwise it starts a new entry. Most
 * store reads are wrapped in open/close or flush/close inside try/finally. SQL errors are caught,
 * so callers get partial or zero results. The build*Stat methods turn these sums into formatted
 * FeatureStats text. Subclasses supply updateEntry, which mergeHostEntries calls once per merged
 * row.
 */
package app.datausage.stats;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.LocalizedTextConfig.CustomizableStrings;
import com.velledex.common.config.MoboConfigInstance;

import app.setup.auth.JsonUtils;
import account.store.Account2;
import f.g.q.j.database.AccountFileDao;
import f.g.q.j.database.AccountFileStore;
import f.g.q.j.database.CombinedDb;
import f.g.q.j.database.ResponseHashStore;
import f.g.q.j.database.ResponseStore;
import f.g.q.j.database.SessionHandle;
import app.agent.db.mapping.AbstractSqlDao;
import app.agent.db.mapping.DomainStatisticDao;
import app.agent.db.mapping.EmptyArrays;
import app.agent.db.mapping.ResourceStatisticSqlDao;
import app.agent.db.mapping.ResponseHashDao;
import app.cache.stats2.ConnectionMetrics;
import app.cache.stats2.ConnectionStatsView;
import app.cache.stats2.LabelledCount;
import app.cache.stats2.RepeatResponseStats;
import app.cache.stats2.TimedName;
import app.cache.stats2.TransferRecord;
import app.cache2.CacheDirs;
import app.cache.manager.SessionException;
import app.traffic.NetUtils;
import app.prefs.DataUsageCounters;
import app.prefs.Diagnostics;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.TextUtils2;
import app.prefs.TransferStats;
import app.core.datausage.errors.NotFoundException;
import app.cache.reader.DirectoryLister;
import app.cache.reader.ReaderFactory;
import app.logging.LoggerProvider;
import net.jalvovia.util.UrlUtils;
import app.cache.usage.CacheBackend;
import app.account.store.AccountManager;
import app.account.store.PreferencesManager;
import app.cache.aggregate.stat.AggregationRegistry;
import app.cache.aggregate.stat.RequestStatisticKey;
import app.cache.aggregate.stat.StatisticAggregate;
import app.util.FormatHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;

/**
 * Abstract only because updateEntry is left to subclasses. label and lines are public fields for
 * callers to fill. lastResult is written by addRepeatResponses.
 */
public abstract class DataUsageStats {

    /**
     * Localized unit names in ascending order: bytes, kilobytes, megabytes, gigabytes. The static
     * block reads them once at class load, so later text changes are not seen, and the list is
     * wrapped unmodifiable.
     */
    public static final List<String> UNITS;
    public static final Logger LOG;

    static {
        final LinkedList<String> unitsList = new LinkedList<>();
        unitsList.add(LocalizedTextConfig.get(CustomizableStrings.bytes.name()));
        unitsList.add(LocalizedTextConfig.get(CustomizableStrings.kilobytes.name()));
        unitsList.add(LocalizedTextConfig.get(CustomizableStrings.megabytes.name()));
        unitsList.add(LocalizedTextConfig.get(CustomizableStrings.gigabytes.name()));
        UNITS = Collections.unmodifiableList(unitsList);
        LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(DataUsageStats.class.getSimpleName());
    }

    public String label;
    public final List<String> lines = new ArrayList<String>();
    /**
     * Overwritten for each account whose repeat-response query returns a row. After
     * addRepeatResponses it holds the row of the last such account, or keeps its earlier value if
     * no account had one.
     */
    public RepeatResponseStats lastResult = null;
    public final AccountFileDao primaryStats;
    public final AccountFileDao secondaryStats;
    public final ResponseStore domainSource;
    public final AccountFileStore resourceSource;
    public final ResponseHashStore accountSource;
    public final CombinedDb settings;
    public final PreferencesManager accountProvider;
    public final AccountManager accounts;
    public final ReaderFactory cacheConfig;
    public final PreferencesApi prefs;
    public final CacheBackend hashStore;
    /**
     * Passed as the ordering mode to SavingsComparator by getYesterdayStats, getAllStats and
     * getWeeklyStats. True orders entries by elapsed time, false by startTime.
     */
    public final boolean showAll;

    /**
     * Stores the collaborators without opening anything. Each query method opens and closes the
     * stores it needs for that call.
     */
    public DataUsageStats(
            final AccountFileDao primaryStats,
            final AccountFileDao secondaryStats,
            final ResponseStore domainSource,
            final AccountFileStore resourceSource,
            final ResponseHashStore accountSource,
            final SessionHandle sessionHandle,
            final CombinedDb settings,
            final PreferencesManager accountProvider,
            final AccountManager accounts,
            final ReaderFactory cacheConfig,
            final PreferencesApi prefs,
            final CacheBackend hashStore,
            final boolean showAll) {
        this.primaryStats = primaryStats;
        this.secondaryStats = secondaryStats;
        this.domainSource = domainSource;
        this.resourceSource = resourceSource;
        this.accountSource = accountSource;
        this.settings = settings;
        this.accountProvider = accountProvider;
        this.accounts = accounts;
        this.cacheConfig = cacheConfig;
        this.prefs = prefs;
        this.hashStore = hashStore;
        this.showAll = showAll;
    }

    /**
     * Linear scan using exact, case-sensitive equality on TimedName.name. An empty list, or a null
     * domain, returns false.
     */
    public boolean containsDomain(final String domain, final List<TimedName> topDomains) {
        for (TimedName timedName : topDomains) {
            if (timedName.name.equals(domain)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Chooses the largest power of the unit that does not exceed bytes, using the ratio of
     * logarithms. That exponent minus one indexes the prefix letters. Example: 1536 with si false
     * gives exp = floor(ln 1536 / ln 1024) = 1, prefix K, and 1536 / 1024 = 1.5, so "1.5 KB"; with
     * si true it gives "1.5 kB". Values below the unit, negatives included, print as "N B". The
     * decimal separator follows the default locale because String.format is called without one.
     */
    public static String formatBytes(final long bytes, final boolean si) {
        final int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        final int exp = (int) (Math.log(bytes) / Math.log(unit));
        final String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + "";
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Keeps entries with a positive elapsed time and a non-empty version. version must be
     * non-null, because equalsIgnoreCase is called on it. A new list is returned and the input is
     * left unchanged.
     */
    public static List<TransferStats> filterValid(final List<TransferStats> stats) {
        final List<TransferStats> result = new ArrayList<>();
        for (final TransferStats stat : stats) {
            if(stat.getElapsedTime() > 0 && !stat.version.equalsIgnoreCase("")){
                result.add(stat);
            }
        }
        return result;
    }

    /**
     * Creates or overwrites reportName inside reportDir and writes one entry per line, each ending
     * in "\n". Try-with-resources closes both writers. An IOException is logged and not rethrown.
     */
    public static void writeReport(final File reportDir, final String reportName, final List<String> lines, final Logger logger) {
        final File reportFile = new File(reportDir, reportName);
        try (final FileWriter fw = new FileWriter(reportFile);
             final BufferedWriter bw = new BufferedWriter(fw)) {
            for (final String line : lines) {
                bw.write(line + "\n");
            }
        } catch (final IOException e) {
            logger.error("Exporting stat Report", e);
        }
    }

    /**
     * Totals the readTime field over the entries filterValid keeps. gatherFromSource adds
     * getBytesTotal into readTime, so this is the byte total of the gathered rows. The size check
     * only skips an empty loop; an empty input still gives 0.
     */
    public static long sumRawBytes(final List<TransferStats> input) {
        final List<TransferStats> stats = filterValid(input);
        long sum = 0;
        if (stats.size() > 0) {
            for (final TransferStats stat : stats) sum += stat.readTime;
        }
        return sum;
    }

    /**
     * Same filter as sumRawBytes, but totals getElapsedTime(). buildOptimizeStat divides this sum
     * by the sumRawBytes result to get its percentage.
     */
    public static long sumBytes(final List<TransferStats> input) {
        final List<TransferStats> stats = filterValid(input);
        long sum = 0;
        if (stats.size() > 0) {
            for (final TransferStats stat : stats) sum += stat.getElapsedTime();
        }
        return sum;
    }

    /**
     * Returns a new array on each call, so a caller can change it without affecting UNITS.
     */
    public static String[] getUnitNames() {
        return UNITS.toArray(new String[0]);
    }

    /**
     * Counts calendar days from dateOfFirstStat to now, counting both ends, in the default time
     * zone. It takes the difference in day-of-year, then adds the actual length of each year from
     * the start year up to the current one. Example: start on day 360 of a 365-day year, now day 5
     * of the next year: 5 - 360 = -355, plus 365 = 10, returned as 11. A start on the same day
     * gives 1, and a start at or after now also gives 1, so callers can divide by the result.
     */
    public static int daysSince(final long dateOfFirstStat) {
        int days = 0;
        final long dateNow = System.currentTimeMillis();
        if (dateNow > dateOfFirstStat) {
            final Calendar c = Calendar.getInstance();
            c.setTimeInMillis(dateNow);
            final int toYear = c.get(Calendar.YEAR);
            final int todayDayOfYear = c.get(Calendar.DAY_OF_YEAR);
            c.setTimeInMillis(dateOfFirstStat);
            days = todayDayOfYear - c.get(Calendar.DAY_OF_YEAR);
            while (c.get(Calendar.YEAR) < toYear) {
                days += c.getActualMaximum(Calendar.DAY_OF_YEAR);
                c.add(Calendar.YEAR, 1);
            }
        }
        return days + 1;
    }

    /**
     * Chains day boundaries: each FormatHelper.addBoundary return value becomes the day offset
     * passed to the next NetUtils.buildTimeMillis call. The start of the current day (offset 0)
     * and the current time are then appended. Each adjacent pair of timestamps is one window, and
     * rows from window i are merged with index i, so updateEntry knows each row's bucket. Only
     * primaryStats is read.
     */
    public List<TransferStats> collectDailyStats() {
        // One boundary per day for the last week, followed by the current time
        final List<Long> timestamps = new ArrayList<>();
        Integer nextOffset = -6;
        final Integer zero = 0;
        nextOffset = FormatHelper.addBoundary(NetUtils.buildTimeMillis(null, null, null, nextOffset, zero, zero,
                zero, zero), timestamps, -5);
        nextOffset = FormatHelper.addBoundary(NetUtils.buildTimeMillis(null, null, null, nextOffset,
                zero, zero, zero, zero), timestamps, -4);
        nextOffset = FormatHelper.addBoundary(NetUtils.buildTimeMillis(null, null, null, nextOffset,
                zero, zero, zero, zero), timestamps, -3);
        nextOffset = FormatHelper.addBoundary(NetUtils.buildTimeMillis(null, null, null, nextOffset,
                zero, zero, zero, zero), timestamps, -2);
        nextOffset = FormatHelper.addBoundary(NetUtils.buildTimeMillis(null, null, null, nextOffset, zero,
                zero, zero, zero), timestamps, -1);
        timestamps.add(NetUtils.buildTimeMillis(null, null, null, nextOffset, zero, zero, zero, zero));
        timestamps.add(NetUtils.buildTimeMillis(null, null, null, zero, zero, zero, zero, zero));
        // The current time closes the last window, so today's rows up to now are counted. N
        // timestamps give N - 1 windows in the loop below.
        timestamps.add(System.currentTimeMillis());
        final List<TransferStats> stats = new ArrayList<>();
        try {
            // If open throws, the inner finally is not reached and the error is only logged.
            // Whatever stats holds at that point is returned.
            primaryStats.open();
            try {
                for (int i = 0; i < timestamps.size() - 1; i++) {
                    final List<ConnectionStatsView> data = primaryStats.getStatsBetween(timestamps.get(i), timestamps.get(i + 1));
                    mergeHostEntries(data, stats, i, timestamps);
                }
            } finally {
                primaryStats.close();
            }
        } catch (final SQLException ex) {
            LOG.warn("Error getting stats: ", ex);
        }
        return stats;
    }


  /**
   * Immutable pair of the cellular-byte and total-byte sums for one period, as produced by
   * getBoostedBytes.
   */
  public static class BoostResult {
    public final long boostedBytes;
    public final long totalBytes;
    public BoostResult(final long boostedBytes, final long totalBytes) {
      this.boostedBytes = boostedBytes;
      this.totalBytes = totalBytes;
    }

    // [performance increase] = ( [number of bytes boosted] / [total mobile bytes] ) * 100
    public double performanceIncrease() {
      // Zero in either field short-circuits to 0, which also keeps the division away from a zero
      // total. The ratio is computed in float, scaled to percent, then rounded to one decimal:
      // multiply by 10, round, divide by 10. Example: 1 boosted of 3 total gives 33.333,
      // round(333.33) = 333, so 33.3. Each call also logs the raw value at warn level.
      if (totalBytes == 0 || boostedBytes == 0) return 0;
      final double result = ((float) boostedBytes / totalBytes) * 100;
      LOG.warn("DTSTAT: PerformanceIncrease: {}", result);
      final double factor = (int) Math.pow(10.0, 1);
      return Math.round(result * factor) / factor;
    }
  }

    /**
     * Sums cellular bytes and total bytes in primaryStats from a start built with -days up to now.
     * Both queries use the current-source filter from createSession(null). A SQLException,
     * including one thrown by open, makes this return null, so callers must handle null as
     * buildBondStat does. The two queries read the clock separately, so their end times can differ
     * slightly.
     */
    public BoostResult getBoostedBytes(final int days) {
        try {
            primaryStats.open();
            final StatsFilter.NameFilter nameFilter = createSession(null);
            try {
                final long boostedBytesLastPeriod = primaryStats.sumCellularBytes(
                        NetUtils.buildTimeMillis(null, null, null, -days, 0, 0, 0, 0),
                        System.currentTimeMillis(), nameFilter);
                final long totalBytesLastPeriod = primaryStats.sumTotalBytes(
                        NetUtils.buildTimeMillis(null, null, null, -days, 0, 0, 0, 0),
                        System.currentTimeMillis(), nameFilter);
                LOG.warn("DTSTAT: Boosted bytes: {} totalBytesLastPeriod: {}", boostedBytesLastPeriod, totalBytesLastPeriod);
                return new BoostResult(boostedBytesLastPeriod, totalBytesLastPeriod);
            } finally {
                primaryStats.close();
            }
        } catch (final SQLException ex) {
            LOG.error("Error getting total Boosted bytes", ex);
        }
        return null;
    }

    /**
     * A null daysforidentifier means "since the first stat" and uses daysSince; otherwise the
     * given count is used as is. mainValue is the countRequestsScanned sum and subValue the
     * blockedCount sum, both formatted as sizes. The per-day figures divide both sums by days.
     * Example: 7000 over 7 days gives an average of 1000, and 21 blocked over 7 days gives "3.0".
     */
    public FeatureStats buildBlockedStat(final Integer daysforidentifier, final long dateOfFirstStat) {
        FeatureStats stats = new FeatureStats();

        int days;

        if(daysforidentifier == null){
            days = DataUsageStats.daysSince(dateOfFirstStat);
        } else {
            days = daysforidentifier.intValue();
        }

        long bandwidthSaved = countRequestsScanned(days);
        long savedSites = blockedCount(days);

        stats.mainValue = TextUtils2.formatSize(bandwidthSaved, false);
        stats.subValue = TextUtils2.formatSize(savedSites, false);

        String averageAmountSaved = TextUtils2.formatSize((long) (bandwidthSaved * 1.0 / ((double) days)), false);
        String avgPagesPerDay = String.format(Locale.getDefault(), "%.1f", ((double) savedSites * 1.0 / ((double) days)));

        stats.generalStatus = String.format(LocalizedTextConfig.get(CustomizableStrings.blockGeneralStatus.name()),
                averageAmountSaved, avgPagesPerDay);

        stats.generalSubString =  averageAmountSaved;

        return stats;
    }

    /**
     * Counters for the requested period come from JsonUtils.loadCounters: totalB() becomes
     * mainValue and totalA() becomes mainSecondValue. The boost query and the per-day average use
     * daysforidentifier when it is non-null and not longer than the stats age from daysSince;
     * otherwise they use that age. Example: first stat 3 days ago gives an age of 4, so a request
     * for 7 falls back to 4 while a request for 2 stays 2.
     */
    public FeatureStats buildBondStat(final Integer daysforidentifier, final long dateOfFirstStat, String[] unitNames){
        FeatureStats stats = new FeatureStats();
        int days = DataUsageStats.daysSince(dateOfFirstStat);

        final DataUsageCounters counters = JsonUtils.loadCounters(settings, daysforidentifier, LOG);

        stats.mainValue = TextUtils2.formatSize(counters.totalB(), false);
        stats.mainValueUnits = "";

        BoostResult result = getBoostedBytes(daysforidentifier != null && daysforidentifier.intValue() <= days ? daysforidentifier
                : days);
        // Replaces a failed boost query with zeros, so the text below shows "0.0%" and a zero
        // average instead of failing.
        if (result == null) {
            result = new BoostResult(0L, 0L);
        }

        stats.mainSecondValue = TextUtils2.formatSize (counters.totalA(), false);

        String boostedBytes = TextUtils2.formatCount(result.boostedBytes, false, unitNames);
        String boostedBytesUnit = TextUtils2.unitFor(result.boostedBytes, unitNames);
        stats.subValue = boostedBytes;
        stats.subValueUnits = boostedBytesUnit;

        // performanceIncrease already rounds to one decimal. This %.1f uses the default locale, so
        // the separator may be a comma.
        String percentage = String.format("%.1f", result.performanceIncrease()) + "%";
        String averageAmountSaved = TextUtils2.formatCount(
                (long) (result.boostedBytes * 1L / ((double) (daysforidentifier != null && daysforidentifier.intValue() <= days ? daysforidentifier
                        : days))), true, unitNames);

        stats.generalStatus = String.format(LocalizedTextConfig.get(CustomizableStrings.bondGeneralStatus.name()),
                percentage, averageAmountSaved);

        stats.generalSubString =  percentage;

        return stats;
    }

    /**
     * Only four selector values are handled. ZERO_VALUE gives zero totals. SIX_VALUE reads
     * getWeeklyStats, TWENTY_NINE_VALUE reads getYesterdayStats, and null reads getAllStats across
     * both stores. Any other value goes to Diagnostics.assertWithMessage with false; if that
     * returns, both totals stay zero. Comparison uses equals, so a boxed value equal to a constant
     * matches even if it is a different object.
     */
    public FeatureStats buildOptimizeStat(final Integer daysforidentifier, final long dateOfFirstStat, String[] unitNames) {
        FeatureStats stats = new FeatureStats();
        long allUnitsByBytes = 0;
        long rawBytes = 0;
        int days;

        if(FeatureStats.ZERO_VALUE.equals(daysforidentifier)){
            allUnitsByBytes = 0;
            rawBytes = 0;
        } else if(FeatureStats.SIX_VALUE.equals(daysforidentifier)){
            // Each total is formatted to display text and parsed back, so it keeps the rounding of
            // the shown value rather than the exact count. In each branch the chosen query runs
            // twice, once for each sum.
            allUnitsByBytes = TextUtils2.parseSize(TextUtils2.formatCount(sumBytes(getWeeklyStats()), true, unitNames), unitNames);
            rawBytes = TextUtils2.parseSize(TextUtils2.formatCount(sumRawBytes(getWeeklyStats()), true, unitNames), unitNames);
        } else if(FeatureStats.TWENTY_NINE_VALUE.equals(daysforidentifier)){
            allUnitsByBytes = TextUtils2.parseSize(TextUtils2.formatCount(sumBytes(getYesterdayStats()), true, unitNames), unitNames);
            rawBytes = TextUtils2.parseSize(TextUtils2.formatCount(sumRawBytes(getYesterdayStats()), true, unitNames), unitNames);
        } else if(daysforidentifier == null){
            allUnitsByBytes = TextUtils2.parseSize(TextUtils2.formatCount(sumBytes(getAllStats()), true, unitNames), unitNames);
            rawBytes = TextUtils2.parseSize(TextUtils2.formatCount(sumRawBytes(getAllStats()), true, unitNames), unitNames);
        } else {
            Diagnostics.assertWithMessage(false, "Unsupported number of days " + daysforidentifier);
        }

        stats.mainValue = TextUtils2.formatCount(allUnitsByBytes, false, unitNames);
        stats.mainValueUnits = TextUtils2.unitFor(allUnitsByBytes, unitNames);

        days = DataUsageStats.daysSince(dateOfFirstStat);

        // The divisor is the requested day count when it is non-null and not past the stats age,
        // otherwise the age. The same rule is used for averageAmountUsed below.
        String averageAmountSaved = TextUtils2.formatCount(
                (long) (allUnitsByBytes * 1L / ((double) (daysforidentifier != null && daysforidentifier.intValue() <= days ? daysforidentifier
                        : days))), true, unitNames);

        // Saved share as a percent of the raw total, shown as 0.0 when rawBytes is zero. Example:
        // 300 saved over 1200 raw gives 300 * 100 / 1200, shown as "25.0%".
        String percentageTokens = String.format("%.1f", (rawBytes == 0 ? 0.0 : allUnitsByBytes * 100.0 / (double) (rawBytes * 1L))) + "%";
        stats.subValue = percentageTokens;

        String averageAmountUsed = TextUtils2.formatCount((long) (rawBytes * 1L / ((double) (daysforidentifier != null && daysforidentifier.intValue() <= days ? daysforidentifier
                : days))), true, unitNames);

        stats.generalStatus = String.format(LocalizedTextConfig.get(CustomizableStrings.optimizeGeneralStatus.name()),
                averageAmountSaved, averageAmountUsed);

        stats.generalSubString =  averageAmountSaved;

        return stats;
    }

    /**
     * mainValue is counters.rxBytesA printed as a plain number with no units. subValue is the
     * computeProtectedBytes result, formatted with units. Both per-day figures use the same
     * clamped day count as the other builders.
     */
    public FeatureStats buildSecureStat(final Integer daysforidentifier, final long dateOfFirstStat, String[] unitNames){
        FeatureStats stats = new FeatureStats();

        int days = DataUsageStats.daysSince(dateOfFirstStat);

        final DataUsageCounters counters = JsonUtils.loadCounters(settings, daysforidentifier, LOG);

        final long valuesByFilter = counters.rxBytesA;
        stats.mainValue = String.valueOf(valuesByFilter);

        // A null period makes computeProtectedBytes use the configured maximum range and also add
        // the whole secondary store.
        final long bytesbyrange = computeProtectedBytes(daysforidentifier);

        stats.subValue = TextUtils2.formatCount(bytesbyrange, false, unitNames);
        stats.subValueUnits = TextUtils2.unitFor(bytesbyrange, unitNames);

        String avgPagesPerDay = String.format(Locale.getDefault(), "%.1f", (double) (valuesByFilter * 1.0 /
                ((double) (daysforidentifier != null && daysforidentifier.intValue() <= days ? daysforidentifier
                        : days))));

        String averageAmountSaved = TextUtils2.formatCount((long) (bytesbyrange * 1L / ((double) (daysforidentifier != null && daysforidentifier.intValue() <= days ? daysforidentifier
                : days))), true, unitNames);

        stats.generalStatus = String.format(LocalizedTextConfig.get(CustomizableStrings.secureGeneralStatus.name()),
                avgPagesPerDay, averageAmountSaved);

        stats.generalSubString =  avgPagesPerDay;

        return stats;
    }

    /**
     * Appends one "(a) " entry per account to stats and returns the same list. Accounts are first
     * keyed by accountId, so when two share an id the later one from getAll wins. For each
     * account: flags takes the hash-store status, byte and count fields are copied from the
     * account's data store, and resetCount grows by the size of files in its cache directory.
     * avgTime and total come from the repeated-response query.
     */
    public List<TransferStats> addRepeatResponses(List<TransferStats> stats) {
        final HashMap<Integer, Account2> accountNames = new HashMap<>();
        if (accounts != null) {
            try {
                // Any failure from getAll, including a failed array cast, is logged. The map keeps
                // what was added before the failure, which may be nothing, so no entries are
                // appended.
                for (Account2 acct : (Account2[]) accounts.getAll()) {
                    accountNames.put(acct.accountId, acct);
                }
            } catch (final SessionException ex) {
                LOG.error("Error getting accounts", ex);
            } catch (Throwable ex) {
                LOG.error("Error getting accounts", ex);
            }
        }

        for (int accountid : accountNames.keySet()) {
            int value = 0;
            try {
                // On a SQLException flags stays 0, and the entry is still built and appended.
                value = hashStore.getSession().getStatus(accountid);
            } catch (SQLException ex) {
                LOG.warn(FormatHelper.startMessage("Error getting file list size for acct=").append(accountNames.get(accountid)).toString());
            }

            TransferStats stat = new TransferStats();
            stat.label = "(a) ";
            stat.flags = value;

            Account2 account = accountNames.get(accountid);
            if (account == null) {
                continue;
            }
            stat.title = account.url;

            stat.baseTime = account.getDataStore().cachedBytes;
            stat.startTime = account.getDataStore().totalBytes;
            stat.addBusyTime(account.getDataStore().totalBytes);
            stat.addTotalBytes(account.getDataStore().totalBytes);
            stat.resumeCount = account.getDataStore().totalCount;
            stat.flushCount = account.getDataStore().cachedCount;
            stat.cancelCount = account.getDataStore().streamedCount;
            stat.pauseCount = account.getDataStore().streamedBytes;

            final String accountDirPath = CacheDirs.accountDirFor(account.accountId);
            final File accountDir = new File(accountDirPath);
            // FileSizeFilter adds each visited file's length to stat.resetCount and rejects every
            // file. The listing is run only for that side effect on the counter.
            if (accountDir.exists() && accountDir.isDirectory()) {
                DirectoryLister dirT = new DirectoryLister(accountDir, cacheConfig);
                dirT.listFiles(new FileSizeFilter(stat));
            }

            // The store is flushed before the raw query and closed in finally after it. If flush
            // throws, the query is skipped and the error is logged.
            try {
                ((AbstractSqlDao) accountSource).flush();
                try {
                    // The inner query groups this account's requests by response hash, keeps
                    // hashes requested more than once, and sets dup_count * response_size as that
                    // hash's bytes. The outer query sums these into one row per account. Example:
                    // a 2000-byte response requested 3 times adds 3 to the count and 6000 to the
                    // bytes. If no hash repeats, no row is returned.
                    final RepeatResponseStats result = ((ResponseHashDao) accountSource).connection.queryFirst(
                            "select a.account_uid, sum(a.dup_count) as total_count, sum(a.response_size_total) as total_bytes from  (select h.account_uid, h.response_size, r.hash_id, count(r.hash_id) as dup_count, count(r.hash_id) * h.response_size as response_size_total from response_hash_request r join response_hash h on r.hash_id=h._id where h.account_uid=? group by r.hash_id having count(r.hash_id) > 1) a group by a.account_uid;",
                            new String[]{Integer.toString(accountid)}, new ResponseHashDao.AccountTotalsMapper(), false);
                    // A missing row becomes NotFoundException, which is logged at debug below. The
                    // entry is still appended, with avgTime and total unset.
                    if (result == null) {
                        throw new NotFoundException("No data for account");
                    }
                    lastResult = result;
                    stat.avgTime = result.repeatResponseTotalBytes;
                    stat.total = result.repeatResponseTotalCount;
                } finally {
                    ((AbstractSqlDao) accountSource).close();
                }
            } catch (final SQLException ex) {
                LOG.error("Selecting repeatResponsesByAccountRow for Account: " + accountid, ex);
            } catch (NotFoundException ex) {
                LOG.debug("NotFoundException: {} {}", account, ex.getMessage());
            }
            stats.add(stat);
        }
        return stats;
    }

    /**
     * Merges every row of the domain statistic store into stats. An entry is reused from idSet by
     * statSource, or a new "(d) " entry is created, put in idSet and appended. Passing the same
     * idSet across calls keeps one entry per source. Reused entries are not appended again, so
     * they are expected to be in stats already. A SQL failure leaves domainStats empty and stats
     * unchanged.
     */
    public List<TransferStats> addDomainStats(List<TransferStats> stats, final HashMap<String, TransferStats> idSet) {
        List<ConnectionMetrics> domainStats = new ArrayList<>();
        try {
            ((AbstractSqlDao) domainSource).flush();
            try {
                domainStats = ((DomainStatisticDao) domainSource).getAll();
            } finally {
                ((AbstractSqlDao) domainSource).close();
            }
        } catch (final SQLException ex) {
            LOG.error("Gathering stats for DomainStatisticDataSource", ex);
        }

        for (final ConnectionMetrics domainStat : domainStats) {
            boolean create = false;

            TransferStats stat = idSet.get(domainStat.statSource);
            if (stat == null) {
                create = true;
                stat = new TransferStats();
                stat.label = "(d) ";
                stat.title = domainStat.statSource;
                idSet.put(domainStat.statSource, stat);
            }

            // networkTime and cacheBytes go to a different pair of counters for each connection
            // type: WiFi, cellular, roaming, and a fallback pair for any other value, null
            // included.
            if (domainStat.connType == ConnectionType.WIFI) {
                stat.addReadCount(domainStat.networkTime);
                stat.addWriteCount(domainStat.cacheBytes);
            } else if (domainStat.connType == ConnectionType.CELLULAR) {
                stat.addErrorCount(domainStat.networkTime);
                stat.addRetryTime(domainStat.cacheBytes);
            } else if (domainStat.connType == ConnectionType.ROAMING) {
                stat.addLostBytes(domainStat.networkTime);
                stat.addSkipCount(domainStat.cacheBytes);
            } else {
                stat.addBytesRead(domainStat.networkTime);
                stat.addBytesWritten(domainStat.cacheBytes);
            }

            stat.host = domainStat.statSource;
            stat.addTotalBytes(domainStat.requestsCompleted);
            stat.addWriteTime(domainStat.bytesInCache);
            stat.addOpenCount(domainStat.cachedRequests);
            stat.addSentBytes(domainStat.cacheBytes);
            stat.addBaseTime(domainStat.cacheBytes + domainStat.cachedRequests);
            stat.addReadTime(domainStat.networkTime);
            stat.addSeekCount(domainStat.bytesOutTotal);
            stat.addRetries(domainStat.doubletapWinners);
            stat.addExtraTime(domainStat.sessionBytes);

            // cacheEnabled decides whether networkTime counts as idle time or busy time.
            if (domainStat.cacheEnabled) {
                stat.addIdleTime(domainStat.networkTime);
            } else {
                stat.addBusyTime(domainStat.networkTime);
            }
            stat.addSyncCount(domainStat.securedSessions);
            stat.addFlushCount(domainStat.cachedBytesTotal);
            stat.addCloseCount(domainStat.requests);
            stat.addLastSizeTotal(domainStat.savedBytes);
            stat.addResetCount(domainStat.securedWifi);
            stat.addLookupTime(domainStat.unsecuredWifi);
            stat.addTotal(domainStat.totalRequests);
            stat.addPeakTime(domainStat.redirectTime);
            stat.addPauseTime(domainStat.cachedBytes);
            stat.addStallTime(domainStat.networkBytes);
            stat.addHitCount(domainStat.requestTimeouts);
            stat.addSkipTime(domainStat.originalBytes);

            if (create) {
                stats.add(stat);
            }
        }
        return stats;
    }

    /**
     * Folds the live aggregation snapshot into stats by domain. indexOfDomain finds an entry by
     * host equality or by URL domain match; on a miss a "(d) " entry is created and appended once
     * its aggregates are summed. The cast fails at runtime if the snapshot is not a HashMap.
     */
    public List<TransferStats> addHashStats(List<TransferStats> stats) {
        final HashMap<RequestStatisticKey, List<StatisticAggregate>> hashStats = (HashMap<RequestStatisticKey, List<StatisticAggregate>>)
                AggregationRegistry.INSTANCE.snapshotStats();

        for (final RequestStatisticKey requestStatisticKey : hashStats.keySet()) {
            // Each new entry is appended at the end of its own iteration. A later key with the
            // same domain in this call therefore finds and adds to that entry.
            int matchedIdx = indexOfDomain(requestStatisticKey.domain, stats);
            TransferStats stat;
            boolean create = false;
            if (matchedIdx == -1) {
                create = true;
                stat = new TransferStats();
                stat.label = "(d) ";
                stat.title = requestStatisticKey.domain;
            } else {
                stat = stats.get(matchedIdx);
            }

            stat.host = requestStatisticKey.domain;

            for (final StatisticAggregate statisticAggregate : hashStats.get(requestStatisticKey)) {
                // totalBytes + chunkedBytes is the byte figure used here and again below for the
                // per-connection and tunnel counters.
                stat.addReadTime(statisticAggregate.totalBytes + statisticAggregate.chunkedBytes);
                stat.addSeekCount(statisticAggregate.bytesIn + statisticAggregate.bytesOut);
                stat.addSyncCount(statisticAggregate.hitCount);
                stat.addFlushCount(statisticAggregate.cacheHitCount);
                stat.addPeakTime(statisticAggregate.maxRate);
                stat.addPauseTime(statisticAggregate.rateSum);
                stat.addStallTime(statisticAggregate.refererCount);
                stat.addHitCount(statisticAggregate.statusCount);
                stat.addSkipTime(statisticAggregate.slowCount);
                stat.addRetries(statisticAggregate.signalLevel);
                stat.addExtraTime(statisticAggregate.networkAccessBytes);

                if (requestStatisticKey.connectionType == ConnectionType.WIFI) {
                    stat.addReadCount(statisticAggregate.totalBytes + statisticAggregate.chunkedBytes);
                    stat.addWriteCount(statisticAggregate.chunkedBytes);
                } else if (requestStatisticKey.connectionType == ConnectionType.CELLULAR) {
                    stat.addErrorCount(statisticAggregate.totalBytes + statisticAggregate.chunkedBytes);
                    stat.addRetryTime(statisticAggregate.chunkedBytes);
                } else if (requestStatisticKey.connectionType == ConnectionType.ROAMING) {
                    stat.addLostBytes(statisticAggregate.totalBytes + statisticAggregate.chunkedBytes);
                    stat.addSkipCount(statisticAggregate.chunkedBytes);
                } else {
                    stat.addBytesRead(statisticAggregate.totalBytes + statisticAggregate.chunkedBytes);
                    stat.addBytesWritten(statisticAggregate.chunkedBytes);
                }

                // Tunnelled traffic adds only idle time. Non-tunnelled traffic adds busy time and
                // the base, open and sent counters. When the key is also cacheable, it adds total
                // bytes, write time and close count as well.
                if (requestStatisticKey.tunnelled) {
                    stat.addIdleTime(statisticAggregate.totalBytes + statisticAggregate.chunkedBytes);
                } else {
                    stat.addBusyTime(statisticAggregate.totalBytes + statisticAggregate.chunkedBytes);
                    stat.addBaseTime(statisticAggregate.chunkedBytes + statisticAggregate.bytesOut);
                    stat.addOpenCount(statisticAggregate.bytesOut);
                    stat.addSentBytes(statisticAggregate.chunkedBytes);
                    if (requestStatisticKey.cacheable) {
                        stat.addTotalBytes(statisticAggregate.totalBytes + statisticAggregate.chunkedBytes);
                        stat.addWriteTime(statisticAggregate.bytesIn + statisticAggregate.bytesOut);
                        stat.addCloseCount(statisticAggregate.hitCount);
                    }
                }
                // Chunked keys also add their totalBytes and hitCount to the last-size and reset
                // counters.
                if (requestStatisticKey.chunked) {
                    stat.addLastSizeTotal(statisticAggregate.totalBytes);
                    stat.addResetCount(statisticAggregate.hitCount);
                }
                // Duration count and total duration are added for every key, whatever its flags.
                stat.addLookupTime(statisticAggregate.durationCount);
                stat.addTotal(statisticAggregate.totalDuration);
            }

            if (create) {
                stats.add(stat);
            }
        }


        return stats;
    }

    /**
     * Marks entries whose domain is both among the top domains by access point (up to the
     * configured top-site limit) and in the findRepeatedDomains(1, 0L) results. Marked entries
     * become active, waitTime takes the repeat count, and uptime takes the domain's summed
     * bytes_in when a row exists. Nothing is appended. Both stores are flushed first and closed in
     * reverse order in nested finally blocks.
     */
    public List<TransferStats> addTrackedResources(List<TransferStats> stats){
        final GlobalConfig global = MoboConfigInstance.get().getGlobal();
        try {
            ((AbstractSqlDao) domainSource).flush();
            try {
                ((AbstractSqlDao) resourceSource).flush();
                try {
                    List<TimedName> topDomains = ((DomainStatisticDao) domainSource).getTotalsByAccessPoint(global.getDataUsageResourceTrackingTopSiteLimit());
                    List<LabelledCount> names = ((ResourceStatisticSqlDao) resourceSource).findRepeatedDomains(1, 0L);
                    // Sums bytes_in per domain over the whole resource_statistic table.
                    // findResourceStat then picks the row whose url equals the domain label.
                    List<TransferRecord> domainBytes = ((ResourceStatisticSqlDao) resourceSource).connection.queryList(
                            "select domain, sum(bytes_in) as bytes_in from resource_statistic group by domain",
                            EmptyArrays.EMPTY_STRINGS, new ResourceStatisticSqlDao.ResourceBytesMapper(), false);
                    // Every lookup here is a linear scan, so the cost grows with names times the
                    // sizes of topDomains and stats.
                    for (LabelledCount topDomainCount : names) {
                        if (containsDomain(topDomainCount.label, topDomains)) {
                            int match = indexOfDomain(topDomainCount.label, stats);
                            if (match != -1) {
                                TransferStats stat = stats.get(match);
                                stat.active = true;
                                stat.waitTime = topDomainCount.count;
                                TransferRecord resource = findResourceStat(topDomainCount.label, domainBytes);
                                if (resource != null) {
                                    stat.uptime = resource.bytesSent;
                                }
                            }
                        }
                    }
                } finally {
                    ((AbstractSqlDao) resourceSource).close();
                }
            } finally {
                ((AbstractSqlDao) domainSource).close();
            }
        } catch (SQLException e) {
            LOG.error("Gathering stats for TrackedResourceDataSource", e);
        }

        return stats;
    }

    /**
     * Merges the rows of one window into results. A row matches an entry when getMatchingStat
     * finds equal source and date, plus equal referrer domain when the per-site preference is on;
     * otherwise a new entry is built from the row. After each row, updateEntry gets the window
     * index and the full timestamp list. The preference is read once per call.
     */
    public void mergeHostEntries(final List<ConnectionStatsView> data, final List<TransferStats> results, final int index, final List<Long> timestamps) {
        final boolean sort = prefs.getBoolean(PrefKey.GUI_PER_SITE_SHOWING);
        for (final ConnectionStatsView stats : data) {
            TransferStats stat = getMatchingStat(stats, results, sort);
            if (stat == null) {
                stat = new TransferStats();
                stat.version = stats.getReferrerDomain();
                stat.address = stats.getStatSource();
                stat.port = stats.getOptimizationLevel();
                stat.token = stats.getServerRegionHost();
                stat.priority = stats.getServerRegionPort();
                stat.baseTime = stats.getBytesFromCache();
                stat.startTime = stats.getBytesTotal();
                stat.loadTime = stats.getCachedRequestTime();
                stat.saveTime = stats.getNoncachedRequestTime();
                stats.getConnType();
                stat.lookupTime = stats.getDate();
                stats.getId();
                stat.peakTime = stats.getOriginalContentLength();
                stat.pauseTime = stats.getCompressedContentLength();
                stat.missCount = stats.getBytesInEncrypted();
                stat.evictCount = stats.getBytesOutEncrypted();
                stats.getBytesInNonEncrypted();
                stats.getBytesOutNonEncrypted();
                stat.retryCount = stats.getRequestsThrottled();
                stat.extraTime = stats.getVideoSavings();
                stat.dropCount = stats.getSecuredWifiSessions();
                stat.spanTime = stats.getUnsecuredWifiSessions();
                results.add(stat);
            } else {
                stat.addBaseTime(stats.getBytesFromCache());
                // startTime adds up bytes total here, while gatherFromSource adds the same value
                // into readTime. SavingsComparator with groupByTime false sorts on startTime.
                stat.startTime += stats.getBytesTotal();
                stat.addPeakTime(stats.getOriginalContentLength());
                stat.addPauseTime(stats.getCompressedContentLength());
                stat.missCount += stats.getBytesInEncrypted();
                stat.evictCount += stats.getBytesOutEncrypted();
                stats.getBytesInNonEncrypted();
                stats.getBytesOutNonEncrypted();
                stat.saveTime += stats.getNoncachedRequestTime();
                stat.loadTime += stats.getCachedRequestTime();
                stat.addRetries(stats.getRequestsThrottled());
                stat.addExtraTime(stats.getVideoSavings());
                stat.dropCount += stats.getSecuredWifiSessions();
                stat.spanTime += stats.getUnsecuredWifiSessions();
            }
            updateEntry(results, index, stats, timestamps, sort);
        }
    }

    /**
     * Called once per row, after the row is merged or added. timestamps.get(index) and
     * timestamps.get(index + 1) bound the window the row came from.
     */
    public abstract void updateEntry(final List<TransferStats> results, final int index, final ConnectionStatsView stats, final List<Long> timestamps, final boolean sort);

    /**
     * Sums encrypted and non-encrypted bytes over WiFi-only rows of the current source, from a
     * start built with -p up to now. p is the given range, or the configured maximum quota range
     * when range is null. Errors are logged and the sum so far is kept. close runs in finally even
     * when open failed.
     */
    public long computeProtectedBytes(final Integer range) {
        int p = range != null ? range.intValue() : MoboConfigInstance.get().getGlobal().getMaxServerQuotaRange();
        final long startTime = NetUtils.buildTimeMillis(null, null, null, -p, 0, 0, 0, 0);
        final StatsFilter.NameFilter nameFilter = createSession(StatsFilter.WIFI_ONLY);
        long bytes = 0L;
        try {
            primaryStats.open();
            bytes += primaryStats.sumEncryptedBytes(startTime, System.currentTimeMillis(), nameFilter);
            bytes += primaryStats.sumNonEncryptedBytes(startTime, System.currentTimeMillis(), nameFilter);
        } catch (SQLException ex) {
            LOG.error("computeWifiBytesProtected error:" + ex);
        } finally {
            primaryStats.close();
        }

        /* without a range, the whole secondary store is counted too */
        if (range == null) {
            try {
                secondaryStats.open();
                bytes += secondaryStats.sumEncryptedBytes(0L, System.currentTimeMillis(), nameFilter);
                bytes += secondaryStats.sumNonEncryptedBytes(0L, System.currentTimeMillis(), nameFilter);
            } catch (SQLException ex) {
                LOG.error("computeWifiBytesProtected error:" + ex);
            } finally {
                secondaryStats.close();
            }
        }
        return bytes;
    }


/***
 * Removes null entries and, unless diagnostics are enabled, entries recorded for the current source.
 *
 * @param source the loaded stats, may be null
 * @return the filtered list, or an empty list when source is null
 */
    public final List<ConnectionStatsView> filterByHost(List<ConnectionStatsView> source) {
        // Removes entries from the given list in place, so the caller's list changes rather than a
        // copy. After a removal, index and size both step back one, so the element that moved into
        // the freed slot is checked next. Example: for [null, A], null is removed at 0, index
        // returns to 0, and A is then checked. A null current source removes only null entries.
        final List<ConnectionStatsView> data = null != source ? source : new ArrayList<ConnectionStatsView>();
        final String thisHost = JsonUtils.currentSource;
        ConnectionStatsView stats;
        for (int index = 0, size = data.size(); index < size; index += 1) {
            stats = data.get(index);
            if (null != stats && (Diagnostics.debugEnabled || !(thisHost != null && thisHost.equals(stats.getStatSource())))) continue;

            data.remove(index);
            index -= 1;
            size -= 1;
        }

        return data;
    }

    /**
     * Returns the position of the first entry whose address equals host, or -1 if none does.
     * Entries with a null address are skipped.
     */
    public int indexOfHost(final String host, final List<TransferStats> stats) {
        int count = 0;
        for (final TransferStats stat : stats) {
            if (null != stat.address && stat.address.equals(host)) {
                return count;
            }
            count += 1;
        }
        return -1;
    }

    public int indexOfDomain(final String domain, final List<TransferStats> stats) {
        int count = 0;
        for (final TransferStats stat : stats) {

            if (null != stat.host && stat.host.equals(domain)) {
                if(LOG.isDebugEnabled()) LOG.debug("Found Domain match (Domain): " + domain);
                return count;
            } else if (UrlUtils.matchesDomain(stat.title, (domain.contains("://") ? domain : "http://" + domain))) {
                if(LOG.isDebugEnabled()) LOG.debug("Found Domain match (URL): " + stat.title);
                return count;
            }

            count += 1;
        }
        return -1;
    }

    /**
     * Returns the first resource whose url exactly equals the given text, or null.
     */
    public TransferRecord findResourceStat(final String url, final List<TransferRecord> resources) {
        for (final TransferRecord resource : resources) if (resource.url.equals(url)) return resource;
        return null;
    }

    /**
     * A match needs an equal address and a lookupTime exactly equal to the row's date. When sort
     * is true the referrer domain must match too. Each entry's address must be non-null, and its
     * version too when sort is true, since equals is called on them. A null row returns null, so
     * the caller creates a new entry.
     */
    public TransferStats getMatchingStat(final ConnectionStatsView stats, final List<TransferStats> results, boolean sort) {
        if (stats == null) return null;

        for (final TransferStats value : results) {
            if (value.address.equals(stats.getStatSource())) {
                if (value.lookupTime == stats.getDate()) {
                    if (sort) {
                        if (value.version.equals(stats.getReferrerDomain())) {
                            return value;
                        }
                    } else {
                        return value;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Builds a new name filter for the current source with the given mode; a null mode is passed
     * straight through.
     */
    public final StatsFilter.NameFilter createSession(final StatsFilter mode) {
        return new StatsFilter.NameFilter(JsonUtils.currentSource, mode);
    }

    /**
     * Sums blocked requests across both stores from a start built with -range up to now. If an
     * open or a query throws, the catch returns 0 and drops any primary sum already read. The
     * finally still closes both stores, secondary first.
     */
    public long blockedCount(final int range) {
        StatsFilter.NameFilter nameFilter = null;
        long bytes = 0L;
        final long aRangeAgo = NetUtils.buildTimeMillis(null, null, null, -range, 0, 0, 0, 0);
        final long now = System.currentTimeMillis();
        try {
            primaryStats.open();
            secondaryStats.open();
            nameFilter = createSession(null);
            bytes = primaryStats.sumRequestsBlocked(aRangeAgo, now, nameFilter);
            bytes += secondaryStats.sumRequestsBlocked(aRangeAgo, now, nameFilter);
        } catch (SQLException ex) {
            LOG.warn("Error getting sites blocked", ex);
            return 0L;
        } finally {
            secondaryStats.close();
            primaryStats.close();
        }
        return bytes;
    }

    /**
     * Reads primaryStats from a start built with -1 in the second buildTimeMillis slot up to now.
     * A SQLException is swallowed without logging, and results is returned as it stands.
     */
    public List<TransferStats> getYesterdayStats() {
        final boolean sort = showAll;
        final List<TransferStats> results = new ArrayList<>();

        Integer nextOffset = -1;
        final Integer zero = 0;
        long startTime = NetUtils.buildTimeMillis(null, nextOffset, null, null, zero, zero, zero, zero);
        final long endTime = System.currentTimeMillis();

        try {
            primaryStats.open();
            try {
                gatherFromSource(primaryStats, results, startTime, endTime, sort);
            } finally {
                primaryStats.close();
            }
        } catch (final SQLException ex) {
        }

        return results;
    }

    /**
     * Gathers every row from time 0 to now, first from primaryStats and then from secondaryStats,
     * into one list. A secondary row with the same source, date and, when per-site, referrer is
     * merged into the primary entry. Each store's failure is swallowed on its own, and the list is
     * sorted after each gather.
     */
    public List<TransferStats> getAllStats() {
        final boolean sort = showAll;
        final List<TransferStats> results = new ArrayList<>();

        final long startTime = 0;
        final long endTime = new Date().getTime();

        try {
            primaryStats.open();
            try {
                gatherFromSource(primaryStats, results, startTime, endTime, sort);
            } finally {
                primaryStats.close();
            }
        } catch (final SQLException ex) {
        }

        try {
            secondaryStats.open();
            try {
                gatherFromSource(secondaryStats, results, startTime, endTime, sort);
            } finally {
                secondaryStats.close();
            }
        } catch (final SQLException ex) {
        }
        return results;
    }

/**
    * Gathers per-site savings from both stores day by day, starting two days
    * before the first secondary entry.
    */
    public void gatherTopSavers(List<TransferStats> results) {
        // Boundaries start at that point, or from -2 in the second slot when the secondary store
        // is empty. Each new boundary is built from the previous one until it passes the end. For
        // each window the secondary rows are merged before the primary rows at the same index.
        // results is neither cleared nor sorted here, and the first row returned by the secondary
        // query sets the start.
        final List<Long> timestamps = new ArrayList<Long>();

        try {
            primaryStats.open();
            try {
                secondaryStats.open();
                try {
                    List<ConnectionStatsView> data = secondaryStats.getStatsInRange(0, System.currentTimeMillis());
                    long startTime;
                    long endTime;

                    if (data != null && data.size() > 0) {
                        startTime = NetUtils.buildTimeMillis(new Date(data.get(0).getDate()), -2, 0, 0, 0, 0, 0, 0);
                        // With data, the end is built with 1 in the second slot; without data,
                        // with 0. Both use 23, 59, 59, 999 in the last four slots.
                        endTime = NetUtils.buildTimeMillis(null, 1, 0, 0, 23, 59, 59, 999);
                    } else {
                        startTime = NetUtils.buildTimeMillis(null, -2, 0, 0, 0, 0, 0, 0);
                        endTime = NetUtils.buildTimeMillis(null, 0, 0, 0, 23, 59, 59, 999);
                    }

                    while (startTime <= endTime) {
                        timestamps.add(startTime);
                        // The loop relies on each derived boundary being later than the one before
                        // it.
                        startTime = NetUtils.buildTimeMillis(new Date(startTime), 1, 0, 0, 23, 59, 59, 999);
                    }

                    for (int index = 0; index < timestamps.size() - 1; index += 1) {
                        mergeHostEntries(secondaryStats.getStatsBetween(timestamps.get(index),
                                timestamps.get(index + 1)), results, index, timestamps);
                        mergeHostEntries(primaryStats.getStatsBetween(timestamps.get(index),
                                timestamps.get(index + 1)), results, index, timestamps);
                    }
                } finally {
                    secondaryStats.close();
                }
            } finally {
                primaryStats.close();
            }
        } catch (final SQLException ex) {
            LOG.error("Gather all top savers error", ex);
        }
    }

    /**
     * The window runs from -6 to 1 in the fourth buildTimeMillis slot, with the trailing fields
     * zero. Only primaryStats is read, and SQL errors are swallowed without logging.
     */
    public List<TransferStats> getWeeklyStats() {
        final boolean sort = showAll;
        final List<TransferStats> results = new ArrayList<>();

        Integer nextOffset = -6;
        final Integer zero = 0;
        long startTime = NetUtils.buildTimeMillis(null, null, null, nextOffset, zero, zero, zero, zero);
        long endTime = NetUtils.buildTimeMillis(null, null, null, 1, zero, zero, zero, zero);
        try {
            primaryStats.open();
            try {
                gatherFromSource(primaryStats, results, startTime, endTime, sort);
            } finally {
                primaryStats.close();
            }
        } catch (final SQLException ex) {
        }
        return results;
    }

    /**
     * Reads source rows between startTime and endTime, drops rows through filterByHost, and merges
     * them into results using the per-site preference. It then sorts the whole of results in
     * descending order with SavingsComparator(sort). The caller must open source first. Matching
     * follows the preference while ordering follows sort, and the two are independent. Sorting
     * runs even after a SQL error and also covers entries from earlier calls.
     */
    public void gatherFromSource(final AccountFileDao source, final List<TransferStats> results, final long startTime, final long endTime, final boolean sort) {
        final boolean categorize = prefs.getBoolean(PrefKey.GUI_PER_SITE_SHOWING);

        try {
            final List<ConnectionStatsView> data = filterByHost(source.getStatsInRange(startTime, endTime));

            for (final ConnectionStatsView stats : data) {
                TransferStats stat = getMatchingStat(stats, results, categorize);

                if (stat == null) {
                    stat = new TransferStats();
                    stat.address = stats.getStatSource();
                    stat.version = stats.getReferrerDomain();
                    stat.baseTime = stats.getBytesFromCache();
                    // A new entry's readTime starts at zero, so this += simply sets it.
                    // sumRawBytes later totals this field.
                    stat.readTime += stats.getBytesTotal();
                    stat.lookupTime = stats.getDate();
                    stats.getConnType();
                    stat.loadTime = stats.getCachedRequestTime();
                    stat.saveTime = stats.getNoncachedRequestTime();
                    stats.getId();
                    stat.peakTime = stats.getOriginalContentLength();
                    stat.pauseTime = stats.getCompressedContentLength();
                    stat.missCount = stats.getBytesInEncrypted();
                    stat.evictCount = stats.getBytesOutEncrypted();
                    stats.getBytesInNonEncrypted();
                    stats.getBytesOutNonEncrypted();

                    stat.retryCount = stats.getRequestsThrottled();
                    stat.extraTime = stats.getVideoSavings();
                    stat.dropCount = stats.getSecuredWifiSessions();
                    stat.spanTime = stats.getUnsecuredWifiSessions();

                    results.add(stat);
                } else {
                    stat.addBaseTime(stats.getBytesFromCache());
                    stat.addReadTime(stats.getBytesTotal());
                    stat.addPeakTime(stats.getOriginalContentLength());
                    stat.addPauseTime(stats.getCompressedContentLength());
                    stat.missCount += stats.getBytesInEncrypted();
                    stat.evictCount += stats.getBytesOutEncrypted();
                    stats.getBytesInNonEncrypted();
                    stats.getBytesOutNonEncrypted();

                    stat.saveTime += stats.getNoncachedRequestTime();
                    stat.loadTime += stats.getCachedRequestTime();
                    stat.addRetries(stats.getRequestsThrottled());
                    stat.addExtraTime(stats.getVideoSavings());
                    stat.dropCount += stats.getSecuredWifiSessions();
                    stat.spanTime += stats.getUnsecuredWifiSessions();
                }
            }
        } catch (final SQLException ex) {
            LOG.error("Gather top savers from userStats", ex);
        }

        Collections.sort(results, new SavingsComparator(sort));
    }

    /**
     * Week boundaries use offsets in the third buildTimeMillis slot, chained through
     * FormatHelper.addBoundary as in collectDailyStats, and the current time closes the last
     * window. Each adjacent pair is merged with its index. Only primaryStats is read, and on error
     * the partial results are returned.
     */
    public List<TransferStats> getMonthlyStats() {
        // One boundary per week for the last four weeks, followed by the current time
        final List<Long> timestamps = new ArrayList<Long>();

        Integer nextValue = -4;
        final Integer zero = 0;
        timestamps.add(NetUtils.buildTimeMillis(null, null, nextValue, null, zero, zero, zero, zero));
        nextValue = FormatHelper.addBoundary(NetUtils.buildTimeMillis(null, null, -3, null, zero, zero, zero, zero), timestamps, -2);
        nextValue = FormatHelper.addBoundary(NetUtils.buildTimeMillis(null, null, nextValue, null, zero, zero, zero, zero), timestamps, -1);
        timestamps.add(NetUtils.buildTimeMillis(null, null, nextValue, null, zero, zero, zero, zero));
        timestamps.add(System.currentTimeMillis());

        final List<TransferStats> results = new ArrayList<TransferStats>();

        try {
            primaryStats.open();
            try {
                for (int index = 0; index < timestamps.size() - 1; index += 1) {
                    final List<ConnectionStatsView> data = primaryStats.getStatsBetween(timestamps.get(index),
                            timestamps.get(index + 1));
                    mergeHostEntries(data, results, index, timestamps);
                }
            } finally {
                primaryStats.close();
            }
        } catch (final SQLException ex) {
            LOG.error("Gather monthly top savers error", ex);
        }

        return results;
    }

    /**
     * Sums DNS lookups from both stores from a start built with -range up to now. The host filter
     * is the current source, or null when diagnostics are on. A failure in either store returns 0
     * and discards the other store's sum. The secondary start is rebuilt separately from the
     * primary one.
     */
    public long countRequestsScanned(final int range) {
        long startTime;
        final String host = !Diagnostics.debugEnabled ? JsonUtils.currentSource : null;

        long bytes = 0L;

        try {
            startTime = NetUtils.buildTimeMillis(null, null, null, -range, 0, 0, 0, 0);
            primaryStats.open();
            try {
                bytes = primaryStats.sumDnsLookups(startTime, System.currentTimeMillis(), host);
            } finally {
                primaryStats.close();
            }
        } catch (final SQLException ex) {
            LOG.error("Error getting requests scanned", ex);
            return 0;
        }

        try {
            secondaryStats.open();
            try {
                final long startTime1 = NetUtils.buildTimeMillis(null, null, null, -range, 0, 0, 0, 0);
                bytes += secondaryStats.sumDnsLookups(startTime1, System.currentTimeMillis(), host);
            } finally {
                secondaryStats.close();
            }
        } catch (final SQLException ex) {
            LOG.error("Error getting requests scanned", ex);
            return 0;
        }

        return bytes;
    }

    /**
     * Sorts in descending order, largest value first. Example: startTimes 10, 30, 20 sort as 30,
     * 20, 10. With groupByTime true it compares getElapsedTime() instead. It is a raw Comparator,
     * so any element that is not a TransferStats throws ClassCastException.
     */
    public class SavingsComparator implements Comparator {

        public final boolean groupByTime;

        public SavingsComparator(final boolean groupByTime) {
            this.groupByTime = groupByTime;
        }

        @Override
        public int compare(Object o1, Object o2) {
            TransferStats ds1 = (TransferStats) o1;
            TransferStats ds2 = (TransferStats) o2;

            final Long value1 = this.groupByTime ? ds1.getElapsedTime() : ds1.startTime;
            final Long value2 = this.groupByTime ? ds2.getElapsedTime() : ds2.startTime;
            return value2.compareTo(value1);
        }

    }

    /**
     * Used for its side effect during a listing: accept adds each file's length to
     * stats.resetCount and returns false, so no file is ever selected. File.length() returns 0 for
     * a path that does not exist.
     */
    public class FileSizeFilter implements FileFilter {

        public TransferStats stats;

        public FileSizeFilter(TransferStats stats) {
            this.stats = stats;
        }

        @Override
        public boolean accept(File pathname) {
            this.stats.resetCount += pathname.length();

            return false;
        }
    }

}

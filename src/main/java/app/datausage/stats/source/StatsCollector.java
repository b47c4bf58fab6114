/*
 * Loads connection statistics for a time window, filters them and turns them into chart series.
 * collectStats reads either the domain statistics table through the store or every account's
 * stats, falls back to default stats when nothing was read, then drops records failing ALL or the
 * configured filter; aggregate labels and values each survivor through the chosen LabelSource and
 * ValueSource and passes them with the range's spans to StatsAggregator.
 */
package app.datausage.stats.source;

import com.velledex.common.config.LocalizedTextConfig;

import app.logging.LoggerProvider;
import app.prefs.TextUtils2;
import app.datausage.stats.StatsFilter;
import app.datausage.stats.aggregation.StatsAggregator;
import app.datausage.stats.aggregation.StatsResult;
import app.datausage.stats.aggregation.TimeRange;
import app.agent.db.mapping.AbstractSqlDao;
import app.agent.db.mapping.DomainStatisticDao;
import app.setup.auth.JsonUtils;
import app.cache.stats2.ConnectionMetrics;
import app.cache.stats2.ConnectionStats;
import app.cache.stats2.ConnectionStatsView;
import f.g.q.j.database.AccountFileDao;
import f.g.q.j.database.ResponseStore;
import app.sql.SqlQueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;

public class StatsCollector {

  public StatsAggregator aggregator = new StatsAggregator();
  public ValueSource valueSource;
  public StatsFilter filter;
  public LabelSource labeler;

  public ResponseStore store;
  public List<AccountFileDao> accounts;

  public StatsCollector(ValueSource valueSource, LabelSource labeler, StatsFilter filter, ResponseStore store, AccountFileDao... accounts) {
    this.valueSource = valueSource;
    this.filter = filter;
    this.labeler = labeler;
    this.store = store;
    // Passing no accounts leaves this list empty, so account mode reads nothing and falls back to
    // the default stats.
    this.accounts = Arrays.asList(accounts);
  }

  public static final Logger logger = LoggerProvider.INSTANCE.getLogger(StatsCollector.class.getSimpleName());

  public List<ConnectionStatsView> collectStats(long startTime, long endTime, boolean useDomainStats) {
    List<ConnectionStatsView> result = new ArrayList<>();
    if (useDomainStats) {
      try {
        ((AbstractSqlDao) store).flush();
        DomainStatisticDao da = (DomainStatisticDao) store;
        List<ConnectionMetrics> metrics = da.getCreatedBetween(startTime, endTime);
        for (ConnectionMetrics metric : metrics) {
          // Each metric row becomes a new ConnectionStats by copying metric fields one by one;
          // bytesFromCache is the sum of two metric fields.
          ConnectionStats stats = new ConnectionStats();
          stats.date = metric.cacheMisses;
          stats.statSource = metric.referrerDomain;
          stats.referrerDomain = metric.statSource;
          stats.connType = metric.connType;
          stats.videoSavings = metric.sessionBytes;
          stats.requestsThrottled = metric.doubletapWinners;
          stats.requests = metric.securedSessions;
          stats.requestsBlocked = metric.unsecuredSessions;
          stats.uncompressedBytes = metric.bytesOutNonEncrypted;
          stats.bytesTotal = metric.networkTime;
          stats.bytesFromCache = metric.cacheBytes + metric.bytesInCache;
          stats.bytesInEncrypted = metric.bytesInNonEncrypted;
          stats.bytesOutEncrypted = metric.bytesTotal;
          stats.bytesInNonEncrypted = metric.compressedLength;
          stats.bytesOutNonEncrypted = metric.noncachedRequestTime;
          result.add(stats);
        }
      } catch (SQLException e) {
        // A query failure is only logged; the result stays empty and the default stats below take
        // its place.
        logger.error("Error getting domain stats source", e);
      } finally {
        ((AbstractSqlDao) store).close();
      }
    } else {
      List<ConnectionStatsView> sourceList = new ArrayList<>();
      for (AccountFileDao accountSource : accounts) {
        // Each account is flushed, read and closed on its own, so one failing account is logged
        // and skipped while the others still contribute.
        try {
          accountSource.flush();
          sourceList.addAll(accountSource.getStatsInRange(startTime, endTime));
        } catch (SQLException e) {
          logger.error("Error getting user stats source data", e);
        } finally {
          accountSource.close();
        }
      }
      result.addAll(sourceList);
    }
    if (result.isEmpty()) {
      // Default stats are used only when nothing was read, and they pass through the same filter
      // below.
      result.addAll(JsonUtils.getDefaultStats());
    }

    // filter
    for (int i = 0, count = result.size(); i < count; i++) {
      ConnectionStatsView record = result.get(i);
      if (!(StatsFilter.ALL.matches(record) && (this.filter == null || this.filter.matches(record)))) {
        // After a removal the next element shifts into index i, so i and the cached count both
        // step back. Example: with three records and index 1 removed, i returns to 0, becomes 1
        // again, and count is now 2.
        result.remove(i);
        count--;
        i--;
      }
    }

    return result;
  }

  public StatsResult aggregate(TimeRange range, boolean useDomainStats) {
    List<ConnectionStatsView> records = collectStats(range.start, range.end, useDomainStats);
    List<StatsAggregator.Record2> values = new ArrayList<>();
    for (ConnectionStatsView record : records) {
      if (StatsFilter.ALL.matches(record) && (this.filter == null || this.filter.matches(record))) {
        String name = labeler.label(record);
        if (useDomainStats) {
          // In domain mode labels are shortened by truncateMiddle with 12 and 3 before grouping,
          // so domains that shorten to the same text share one label.
          name = TextUtils2.truncateMiddle(name, 12, 3);
        }
        // This timestamp decides which span the value is summed into.
        long timestamp = record.getDate();
        StatsAggregator.Record2 the = new StatsAggregator.Record2(name, valueSource.value(record), timestamp);
        values.add(the);
      }
    }
    return aggregator.aggregate(values, range.buckets);
  }

  /**
   * Picks which numeric field of a record is summed into the chart.
   */
  public interface ValueSource {
    ValueSource REQUESTS_BLOCKED = new ValueSource() {
      @Override
      public long value(ConnectionStatsView stats) {
        return stats.getRequestsBlocked();
      }
    };

    ValueSource UNCOMPRESSED_BYTES = new ValueSource() {
      @Override
      public long value(ConnectionStatsView stats) {
        return stats.getUncompressedBytes();
      }
    };

    ValueSource BYTES_TOTAL = new ValueSource() {
      @Override
      public long value(ConnectionStatsView stats) {
        return stats.getBytesTotal();
      }
    };

    ValueSource EFFECTIVE_BYTES = new ValueSource() {
      @Override
      public long value(ConnectionStatsView stats) {
        return stats.getEffectiveBytes();
      }
    };

    long value(ConnectionStatsView stats);
  }

  /**
   * Picks the name a record is grouped under in the chart.
   */
  public interface LabelSource {
    LabelSource BY_STAT_SOURCE = new LabelSource() {
      @Override
      public String label(ConnectionStatsView record) {
        return record.getStatSource();
      }
    };
    LabelSource BY_REFERRER = new LabelSource() {
      @Override
      public String label(ConnectionStatsView record) {
        return record.getReferrerDomain();
      }
    };
    /**
     * SCANNED and BLOCKED ignore the record and return one fixed localized name, so every record
     * collapses into a single series.
     */
    LabelSource SCANNED = new LabelSource() {
      @Override
      public String label(ConnectionStatsView record) {
        return SqlQueryBuilder.format(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.blockGraphSeriesNameScanned.name()));
      }
    };
    LabelSource BLOCKED = new LabelSource() {
      @Override
      public String label(ConnectionStatsView record) {
        return SqlQueryBuilder.format(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.blockGraphSeriesNameBlocked.name()));
      }
    };

    String label(ConnectionStatsView record);
  }
}

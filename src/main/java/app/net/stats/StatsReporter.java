/*
 * Runs one reporting round per reportStats call. It drains the batched request records from
 * statsSource and, when the batch is not empty, schedules an AggregationRunnable on
 * IntermediateAggregator to process it. It then forwards a network snapshot from
 * networkSnapshotSource to usageSink when both are set. StatsCollector schedules reportStats every
 * reportIntervalMs, stores the handle in scheduledTask and uses this object as the lock.
 */
package app.net.stats;

import com.velledex.common.config.MoboConfigInstance;

import app.prefs.PlatformFlags;
import app.prefs.Marked;
import app.prefs.TaskScheduler;
import app.logging.LoggerProvider;

import app.cache.aggregate.AggregationRunnable;
import app.cache.aggregate.IntermediateAggregator;
import app.cache.manager.ReportHandle;
import app.cache.manager.StatusReporter;
import app.console.DnsStatsTracker;
import app.report.events.ReportEventListener;
import app.sps.auth.SpsAuthApi;
import app.traffic.RequestRecord;

import f.g.q.client.stats.TimeSample;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

public class StatsReporter implements ReportHandle {
    public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory
            .getLogger(StatsReporter.class.getSimpleName());

    static {
        new AtomicInteger();
    }

    public SpsAuthApi statsListener;

    public StatusReporter statsSource = null;

    public ReportEventListener usageSink = null;

    public DnsStatsTracker networkSnapshotSource = null;

    public Marked.Handle scheduledTask;

    /**
     * Read once from global configuration when the object is created, so later config changes do
     * not alter the interval.
     */
    public final long reportIntervalMs = MoboConfigInstance.get().getGlobal().getDataUsageReportingInterval();

    public void reportStats() {
        if (PlatformFlags.isJ2objcEnabled()) {
            return;
        }

        // Each call drains the source, so records are handed on only once; if scheduling throws,
        // the error is logged and the drained batch is not queued again.
        if (statsSource != null) {
            final Map<String, List<RequestRecord>> currentReqStats = statsSource.getReportsByType();

            LOG.info("RequestStatistics - Got " + currentReqStats.size() + " entries");

            if (!currentReqStats.isEmpty()) {
                try {
                    IntermediateAggregator aggregator = IntermediateAggregator.INSTANCE;
                    synchronized (aggregator) {
                        // activeRun is replaced under the aggregator's lock, overwriting any
                        // earlier handle stored there.
                        aggregator.activeRun = TaskScheduler.INSTANCE.scheduleTask(
                                new AggregationRunnable(aggregator, currentReqStats), 0L, 0L);
                    }
                } catch (Throwable t) {
                    LOG.error("Error reporting data usage", t);
                }
            }
        }

        // The snapshot is sent even when no request records were found in this round.
        if (usageSink != null && networkSnapshotSource != null) {
            TimeSample networkStats = networkSnapshotSource.getSnapshot();

            usageSink.onDnsStats(System.currentTimeMillis(), networkStats.startTime, networkStats.endTime,
                    networkStats.duration, networkStats.bytes, networkStats.count);
        }
    }
}

/*
 * Singleton that turns a map from domain to request records into per-domain statistic aggregates
 * and merges them into an AggregationRegistry. On a pass where a storage source is set and nothing
 * has loaded yet, it first loads the known domains from that source's top sites; records of those
 * domains also get resource-level aggregates. An AtomicBoolean keeps passes from overlapping, and
 * a registry must be set before any records are processed. stop cancels the scheduled handle held
 * in activeRun.
 */
package app.cache.aggregate;

import app.cache.aggregate.stat.AggregationRegistry;
import app.cache.aggregate.stat.DomainAggregator;
import app.cache.manager.ConnectivityReporter;
import app.cache.stats2.TimedName;
import app.traffic.RequestRecord;
import app.prefs.Marked;
import app.prefs.TaskScheduler;
import app.logging.LoggerProvider;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

/**
 * Enum singleton: all state lives on INSTANCE and is shared by every caller.
 */
public enum IntermediateAggregator {
    INSTANCE;

    public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(IntermediateAggregator.class.getSimpleName());
    /**
     * Handle that stop cancels and then clears; null means stop has nothing to cancel.
     */
    public Marked.Tag2 activeRun;
    /**
     * Destination for merged aggregates; while it is null, aggregate returns before touching the
     * records.
     */
    public AggregationRegistry registry = null;
    /**
     * Domains whose records also get resource aggregates. loadDomains replaces the whole set
     * rather than editing it in place.
     */
    public Set<String> knownDomains = new HashSet();
    public final Object lock = new Object();
    /**
     * Set after the first successful domain load so later passes skip the database; it stays false
     * after an SQLException, so the next pass tries again.
     */
    public boolean loaded = false;
    public DataUsageAggregator storageSource = null;
    public AggregationListener listener = null;
    /**
     * Guards against overlapping passes: getAndSet lets one caller in, and the finally block
     * clears the flag.
     */
    public AtomicBoolean running = new AtomicBoolean(false);

    IntermediateAggregator() {
    }

    public void aggregate(Map<String, List<RequestRecord>> map) {
        // A caller that finds the flag already set returns at once; its map is neither processed
        // nor queued.
        if (this.running.getAndSet(true)) {
            LOG.info("Already aggregating");
            return;
        }
        try {
            LOG.info("Starting intermediate aggregation");
            // Shares the instance monitor with stop.
            synchronized (this) {
                if (!this.loaded && this.storageSource != null) {
                    try {
                        loadDomains(this.storageSource.getTopSites2());
                        this.loaded = true;
                    } catch (SQLException e) {
                        LOG.error("Database error", (Throwable) e);
                    }
                }
            }
            // This check comes after the domain load, so domains can load even with no registry;
            // the finally block still resets running on this early return.
            if (this.registry == null) {
                LOG.warn("IntermediateStorage not configured, skipping processing");
                return;
            }
            // The listener receives the whole raw map before any per-domain aggregation starts.
            if (this.listener != null) {
                ((ConnectivityReporter) this.listener).onAggregated(map);
            }
            LOG.info("Starting aggregation");
            long currentTimeMillis = System.currentTimeMillis();
            // Each key is a domain; its list goes to a fresh DomainAggregator, whose three result
            // maps are then appended to the matching registry maps.
            Iterator<String> it = map.keySet().iterator();
            int i = 0;
            while (it.hasNext()) {
                String next = it.next();
                Object domainLogger = DomainAggregator.LOG;
                boolean known = false;
                synchronized (this.knownDomains) {
                    if (this.knownDomains.contains(next)) {
                        known = true;
                    }
                }
                DomainAggregator domainAggregator = new DomainAggregator(next, known);
                // i adds up list sizes, so it counts every record, including any whose domain
                // differs from its map key.
                i += domainAggregator.aggregate(map.get(next));
                this.registry.addRequestStats(domainAggregator.requestAggregates);
                this.registry.addResourceStats(domainAggregator.resourceAggregates);
                this.registry.addDeferredStats(domainAggregator.deferredAggregates);
            }
            if (this.listener != null) {
                Objects.requireNonNull((ConnectivityReporter) this.listener);
            }
            // The log line reports elapsed milliseconds, the record count and the stats array from
            // DataUsageAggregator.
            int[] aggregateStats = DataUsageAggregator.INSTANCE.aggregateStats();
            LOG.warn("Aggregation: time={} count={}/{}", Long.valueOf(System.currentTimeMillis() - currentTimeMillis), Integer.valueOf(i), aggregateStats);
        } finally {
            this.running.set(false);
        }
    }

    /**
     * Cancels the scheduled run and clears activeRun; calling it again, or with nothing scheduled,
     * only logs a warning.
     */
    public synchronized void stop() {
        if (this.activeRun != null) {
            LOG.info("Terminating intermediate aggregation");
            ((TaskScheduler.ScheduledTaskHandle) this.activeRun).cancel();
            this.activeRun = null;
        } else {
            LOG.warn("Intermediate aggregation not running");
        }
    }

    /**
     * Builds a fresh set of names and swaps it in under lock, so a reader holding the old set sees
     * it unchanged. Duplicate names collapse, and an empty list leaves no known domains.
     */
    public void loadDomains(List<TimedName> list) {
        HashSet hashSet = new HashSet(list.size());
        for (TimedName timedName : list) {
            hashSet.add(timedName.name);
        }
        synchronized (this.lock) {
            this.knownDomains = hashSet;
        }
    }
}

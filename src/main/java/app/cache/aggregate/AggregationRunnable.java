/*
 * Wraps one aggregation pass over a fixed map of records as a Runnable, so a thread or executor
 * can run IntermediateAggregator.aggregate.
 */
package app.cache.aggregate;

import app.prefs.Diagnostics;

import java.util.Map;

public class AggregationRunnable implements Runnable {
    public final IntermediateAggregator owner;
    public final Map results;

    public AggregationRunnable(IntermediateAggregator intermediateAggregator, Map map) {
        this.owner = intermediateAggregator;
        this.results = map;
    }

    @Override
    public void run() {
        // Failures are logged and do not propagate to the caller. Only when
        // Diagnostics.debugEnabled is set is a RuntimeException rethrown; Errors and other
        // Throwables are always swallowed.
        try {
            this.owner.aggregate(this.results);
        } catch (Throwable th) {
            IntermediateAggregator.LOG.warn("Error running aggregation", th);
            if (Diagnostics.debugEnabled && (th instanceof RuntimeException)) {
                throw th;
            }
        }
    }
}

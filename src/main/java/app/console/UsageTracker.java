/*
 * Counts traffic events in fixed-length time windows, grouped by kind, connectivity, cache result,
 * package, app and domain. Key identifies a group. Aggregate holds that group's TimeSlice windows,
 * and Aggregate.record adds one event's bytes and duration to the window that covers its
 * timestamp, creating an aligned window when none does. The tracker holds the Key-to-Aggregate
 * map, the interval length and a lock; clear and setInterval take that lock, but record does not.
 */
package app.console;

import app.util.HashBuilder;
import app.util.Checks;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class UsageTracker {

    /**
     * Map key for one group. The three string fields turn null into an empty string, so a null
     * name and an empty name give equal keys.
     */
    public static class Key {

        public final Kind kind;

        public final Connectivity connectivity;

        public final Result result;

        public final String packageName;

        public final String appName;

        public final String domain;

        public Key(Kind kind, Connectivity connectivity, Result result, String packageName, String appName,
                   String domain) {
            this.kind = kind;
            this.connectivity = connectivity;
            this.result = result;
            this.packageName = packageName != null ? packageName : "";
            this.appName = appName != null ? appName : "";
            this.domain = domain != null ? domain : "";
        }

        /**
         * Compares the three enums by identity and the three strings by value. These are the same
         * six fields that hashCode mixes, so equal keys also hash alike.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Key key = (Key) o;
            if (result != key.result) return false;
            if (connectivity != key.connectivity) return false;
            if (kind != key.kind) return false;
            if (!java.util.Objects.equals(packageName, key.packageName)) return false;
            if (!java.util.Objects.equals(appName, key.appName)) return false;
            if (!java.util.Objects.equals(domain, key.domain)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            HashBuilder builder = new HashBuilder(253, 67);
            builder.append(kind);
            builder.append(connectivity);
            builder.append(result);
            builder.append(packageName);
            builder.append(appName);
            builder.append(domain);
            return builder.total;
        }
    }

    /**
     * One window of counts for a group. It covers start inclusive to end exclusive, in the same
     * units as the timestamps passed to record.
     */
    public static class TimeSlice {

        public final Kind kind;

        public final Connectivity connectivity;

        public final Result result;

        public final String packageName;

        public final String appName;

        public final String domain;

        public long count;

        public long totalBytes;

        /**
         * Largest single contentLength recorded in this window; it starts at zero.
         */
        public long maxBytes;

        public long totalDuration;

        public long start;

        public long end;

        public TimeSlice(Kind kind, Connectivity connectivity, Result result, String packageName, String appName,
                         String domain) {
            this.kind = kind;
            this.connectivity = connectivity;
            this.result = result;
            this.packageName = packageName != null ? packageName : "";
            this.appName = appName != null ? appName : "";
            this.domain = domain != null ? domain : "";
        }
    }

    /**
     * All windows for one group, with the newest-created window at the head of slices; last caches
     * the window written most recently.
     */
    public static class Aggregate {

        public final Kind kind;

        public final Connectivity connectivity;

        public final Result result;

        public final String packageName;

        public final String appName;

        public final String domain;

        public TimeSlice last;

        public LinkedList<TimeSlice> slices = new LinkedList<TimeSlice>();

        public Aggregate(Kind kind, Connectivity connectivity, Result result, String packageName, String appName, String domain) {
            this.kind = kind;
            this.connectivity = connectivity;
            this.result = result;
            this.packageName = packageName != null ? packageName : "";
            this.appName = appName != null ? appName : "";
            this.domain = domain != null ? domain : "";
        }

        /**
         * Adds one event to the window that holds timestamp, using millis as the window length.
         * millis comes from the caller rather than from intervalMillis, and a millis of zero would
         * fail with division by zero.
         */
        public void record(long millis, long timestamp, long contentLength, long duration) {
            TimeSlice slice = last;

            // The cached window is tried first. clear sets last to null, so this path never reuses
            // a window that has been removed from slices.
            if (slice != null && slice.start <= timestamp && timestamp < slice.end) {
                // Fast path: the last used slice still covers the timestamp.
            } else {
                // Scans from the head of the list; since push adds there, the newest windows are
                // checked first and the first match wins.
                slice = null;
                for (TimeSlice s : slices) {
                    if (s.start <= timestamp && timestamp < s.end) {
                        slice = s;
                        break;
                    }
                }

                // No slice covers the timestamp: start a new one aligned to the interval.
                if (slice == null) {
                    slice = new TimeSlice(kind, connectivity, result, packageName, appName, domain);
                    // Rounds timestamp down to a multiple of millis: with millis 300000 and
                    // timestamp 1000000, start is 900000 and end is 1200000.
                    slice.start = (timestamp / millis) * millis;
                    slice.end = slice.start + millis;
                    slices.push(slice);
                }
            }

            // Slice content.
            slice.totalDuration += duration;
            slice.totalBytes += contentLength;
            ++slice.count;
            slice.maxBytes = Math.max(slice.maxBytes, contentLength);

            // Update last
            last = slice;
        }
    }

    /**
     * Window length in milliseconds; the default is 5 minutes, which is 300000 ms.
     */
    public long intervalMillis = 5 * 60 * 1000;

    public final Lock lock = new ReentrantLock();

    /**
     * Insertion-ordered map, so iteration follows the order in which groups were first added; the
     * initial capacity is 32.
     */
    public final Map<Key, Aggregate> aggregates;

    public UsageTracker() {
        // Calling values() initializes each enum class now; the returned arrays are discarded.
        Kind.values();
        Connectivity.values();
        Result.values();
        aggregates = new LinkedHashMap<Key, Aggregate>(32);
    }

    /**
     * Empties every group's windows but keeps the groups themselves in the map.
     */
    public void clear() {
        lock.lock();
        try {
            for (Aggregate aggregate : aggregates.values()) {
                aggregate.slices.clear();
                aggregate.last = null;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * The two checks require 1 to 60 minutes inclusive. They run before the lock is taken, so the
     * interval is only updated after both checks.
     */
    public void setInterval(int intervalMinutes) {
        Checks.checkArgument(intervalMinutes >= 1, "Interval must be greater or equal to 1 minute.");

        Checks.checkArgument(intervalMinutes <= 60, "Interval must be less than one hour.");

        lock.lock();
        try {
            // Multiplied in long arithmetic; an input of 15 minutes gives 15 * 60 * 1000 = 900000
            // ms.
            intervalMillis = intervalMinutes * 60L * 1000L;
        } finally {
            lock.unlock();
        }
    }

    public static enum Kind {
        PAGE,OBJECT
    }

    public static enum Connectivity {
        ONLINE, OFFLINE
    }

    public static enum Result {
        CACHE_HIT, CACHE_MISS
    }

}

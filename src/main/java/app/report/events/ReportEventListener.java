/*
 * Callback contract for reporting events, with the value types that carry them: Crash, StateChange
 * and DnsStats are immutable holders, and Alert is an interface.
 */
package app.report.events;

/**
 * Listens for stat, crash, and state change events.
 */
public interface ReportEventListener {
    /**
     * EventDispatcher subclasses these holders anonymously to add a toString for logging.
     */
    public class Crash {
        public final long timestamp;
        public final String message;

        public Crash(long timestamp, String message) {
            this.timestamp = timestamp;
            this.message = message;
        }
    }
    /**
     * No callback below produces an alert.
     */
    public interface Alert { long getTimestamp(); String getMessage(); }
    public class StateChange {
        public final long timestamp;
        public final int state;

        public StateChange(long timestamp, int state) {
            this.timestamp = timestamp;
            this.state = state;
        }
    }
    /**
     * value1 is the interval (duration); value2 to value5 are off-net time, average response
     * time, requests and blocks.
     */
    public class DnsStats {
        public final long timestamp;
        public final long value1, value2, value3, value4, value5;

        public DnsStats(long timestamp, long value1, long value2, long value3, long value4, long value5) {
            this.timestamp = timestamp;
            this.value1 = value1;
            this.value2 = value2;
            this.value3 = value3;
            this.value4 = value4;
            this.value5 = value5;
        }
    }

    /**
     * Implementations may drop events; EventDispatcher filters by platform flags and reporting
     * config before dispatching.
     */
    void onFeatureStateChange(final long timestamp, final int state);
    void onDnsStats(final long timestamp, final long duration, final long offNetTime, final long avgRespTime, final long requests, final long blocks);
    void onCrash(final long timestamp, final String reason);
}

package app.report.events;

/**
 * Listens for stat, crash, and state change events.
 */
public interface ReportEventListener {
    public interface Crash {}
    /**
     * Only alerts carry data beyond toString.
     */
    public interface Alert { long getTimestamp(); String getMessage(); }
    public interface StateChange {}
    public interface DnsStats {}

    /**
     * States 0 to 7 are feature states.
     */
    void onFeatureStateChange(final long timestamp, final int state);
    void onDnsStats(final long timestamp, final long duration, final long offNetTime, final long avgRespTime, final long requests, final long blocks);
    void onCrash(final long timestamp, final String reason);
}

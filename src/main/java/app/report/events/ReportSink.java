package app.report.events;

/**
 * Reports the events of a {@code ReportEventListener}.
 */
public interface ReportSink {
    /**
     * Any argument may be null; only non-null ones are events to report.
     */
    void report(ReportEventListener.Crash crash, ReportEventListener.Alert alert, ReportEventListener.StateChange stateChange, ReportEventListener.DnsStats dnsStats);
}

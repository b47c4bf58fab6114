/*
 * Factory and configuration point for report sinks, with a settable event sender and a config
 * hook.
 */
package app.report.events;

import f.g.setup.ProtectionStatusSource;
import app.account.match.ProxyService;

/**
 * Creates {@code ReportSink} for a {@code ReportEventListener}.
 */
public interface ReportTarget {
    void setEventSender(ProxyService proxyService);

    /**
     * EventDispatcher calls this for every event it dispatches, passing itself.
     */
    ReportSink createReporter(ReportEventListener reportEventListener);

    void applyConfig(ProtectionStatusSource MoboConfig);
}

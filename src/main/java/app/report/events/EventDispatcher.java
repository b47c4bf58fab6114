/*
 * Turns listener callbacks into report events and hands them to a sink created by the report
 * target, on the shared task scheduler. Each callback first applies platform and configuration
 * filters, then wraps its values in an event object with a readable toString and calls dispatch,
 * which schedules the sink call with zero delay.
 */
package app.report.events;

import com.velledex.common.config.ReportConfig;

import app.prefs.Diagnostics;
import app.prefs.PlatformFlags;
import app.prefs.TaskScheduler;
import app.logging.LoggerProvider;

import org.slf4j.Logger;

/**
 * Passes state change, DNS stats and crash events to a {@code ReportSink}
 * on the task scheduler.
 */
public class EventDispatcher implements ReportEventListener {

    public static final Logger logger =
            LoggerProvider.INSTANCE.loggerFactory.getLogger(EventDispatcher.class.getSimpleName());

    public final ReportTarget target;
    public final ReportConfig reportConfig;

    public EventDispatcher(ReportTarget target, ReportConfig reportConfig) {
        this.target = target;
        this.reportConfig = reportConfig;
    }

    @Override
    public void onFeatureStateChange(final long timestamp, final int state) {
        // On the j2objc-enabled platform, out-of-range states are dropped; in-range ones are
        // logged and still face the reporting check below.
        if (PlatformFlags.isJ2objcEnabled()) {
            // Only the feature states 0 to 7 are submitted.
            if (state < 0 || state > 7) {
                logger.debug("RPT: dropping non-feature state change event={} time={}",
                        state, timestamp);
                return;
            }
            logger.warn("RPT: force submit of feature state change event={} time={}", state, timestamp);
        }
        if (!reportConfig.isReportEvents()) {
            logger.warn("RPT: not configured to report, reportConfig.isReportEvents=false," +
                    " state change event={} time={}",
                    state, timestamp);
            return;
        }
        // The anonymous subclass only adds a toString, used by the log lines when the event is
        // dispatched.
        dispatch(null, null, new StateChange(timestamp, state) {
            @Override
            public String toString()
            {
                return "StateChangeEvent: ts=" + timestamp + " state=" + state;
            }
        }, null);
    }

    @Override
    public void onDnsStats(final long timestamp,
                           final long duration,
                           final long offNetTime,
                           final long avgRespTime,
                           final long requests,
                           final long blocks) {
        // DNS stats are not expected on this platform, so the assertion flags the call and the
        // event is dropped; no reportEvents check is made on this path.
        if(PlatformFlags.isJ2objcEnabled()) {
            Diagnostics.assertTrue(false);
            return;
        }
        dispatch(null, null, null, new DnsStats(timestamp, duration, offNetTime, avgRespTime, requests, blocks) {
            @Override
            public String toString()
            {
                return "DNSStatsEvent: ts= " + timestamp + " duration= " + duration + " offNetTime= " + offNetTime +
                        " avgRespTime= " + avgRespTime + " requests= " + requests + " blocks= " + blocks;
            }
        });
    }

    @Override
    public void onCrash(final long timestamp, final String reason) {
        if (!reportConfig.isReportEvents()) {
            return;
        }
        // On j2objc, crashes pass only when the platform is also enabled; elsewhere every crash
        // passes once reporting is on.
        if(PlatformFlags.isJ2objc() && !PlatformFlags.isJ2objcEnabled()) {
            logger.debug("RPT: dropping crash event {}", reason);
            return;
        }
        dispatch(new Crash(timestamp, reason) {
            @Override
            public String toString()
            {
                return "CrashEvent: ts=" + timestamp + " reason=" + reason;
            }
        }, null, null, null);
    }

    /**
     * A new sink is created for each event via createReporter, passing this listener; the alert
     * argument is neither logged nor passed on, and null is used in its place.
     */
    public final void dispatch(final Crash crash, final Alert alert, final StateChange stateChange, final DnsStats dnsStats) {
        TaskScheduler.INSTANCE.scheduleTask(new Runnable() {
            @Override
            public void run() {
                // Log event. The alert is not passed on.
                logger.warn("RPT: crash={} alert={} stateChange={} dnsStats = {}", crash, null, stateChange, dnsStats);

                // Dispatch event.
                target.createReporter(EventDispatcher.this).report(crash, null, stateChange, dnsStats);
            }
        }, 0L, 0L);
    }
}

/*
 * Sends crash, alert, state change and DNS stats events while backing off after send errors.
 * report computes the time still left in the error delay from the last error time stored in
 * preferences; if any remains, nothing is sent and scheduleRetry reruns report later with the
 * unsent events. A send failure calls onReportError, which stamps the error time and lengthens the
 * delay, while a successful sendEvents calls resetState to restore the one-second delay. The delay
 * and policy methods are overridable hooks with fixed defaults.
 */
package app.report.events;

import com.velledex.common.config.ReportConfig;

import app.account.match.ProxyService;
import app.prefs.PlatformFlags;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.TaskScheduler;
import app.logging.LoggerProvider;
import app.report.events.ReportEventListener.Alert;
import app.report.events.ReportEventListener.Crash;
import app.report.events.ReportEventListener.DnsStats;
import app.report.events.ReportEventListener.StateChange;

import java.io.IOException;

import org.slf4j.Logger;

/**
 * A {@code ReportSink} that sends events and waits longer after send errors.
 */
public class EventReporter implements ReportSink {
    public static final Logger logger =
            LoggerProvider.INSTANCE.loggerFactory.getLogger(EventReporter.class.getSimpleName());

    public final ReportConfig reportConfig;
    public final PreferencesApi prefs;
    public final ProxyService eventSender;

    // Delay after a send error, and the number of retries since the error state was reset.
    public long errorDelayMs = 1000L;
    public long errorRetryAttempt = 0;

    public EventReporter(ReportConfig reportConfig, PreferencesApi prefs, ProxyService eventSender) {
        this.reportConfig = reportConfig;
        this.prefs = prefs;
        this.eventSender = eventSender;
        // On the j2objc-enabled platform the sender reconnects on its own.
        if (PlatformFlags.isJ2objcEnabled()) {
            eventSender.setAutoReconnect(true);
        }
    }

    /**
     * Sends the events now, or schedules a retry for what cannot be sent yet.
     */
    @Override
    public synchronized void report(Crash crash, Alert alert, StateChange stateChange, DnsStats dnsStats) {
        if (!isReportingEnabled()) {
            logger.warn("RPT: skipping isReportingEnabled=false crash={} alert={} stateChange={} dnsStats={}", crash, alert, stateChange, dnsStats);
            return;
        }

        // Check report delay.
        long reportDelay = (System.currentTimeMillis() - prefs.getLong(PrefKey.EVENTREPORTER_LAST_ERROR_TIME));
        // Remaining wait: with errorDelayMs 3,000 and the last error 1,200 ms ago, reportDelay is
        // 1,800; after 3,000 ms or more it is 0.
        if (reportDelay < errorDelayMs) {
            reportDelay = errorDelayMs - reportDelay;
        } else {
            reportDelay = 0;
        }

        // With the default hooks isSendAllowed is true, so both flags reduce to reportDelay == 0.
        boolean canReportNow =
                (( isSendAllowed() || isStateChangeSuppressed(stateChange)) && reportDelay == 0);

        boolean isReportDnsStats = (isStatsReady() && reportDelay == 0);

        // A failed send only updates the error state; the retry decision below depends on the
        // flags, not on the outcome.
        try {
            if (canReportNow) {
                sendEvents(crash, alert, stateChange, isReportDnsStats ? dnsStats : null);
            } else if (isReportDnsStats) {
                sendEvents(null, null, null, dnsStats);
            }
        } catch (IOException e) {
            logger.warn("Event: Error sending events", e);
            onReportError();
        }

        if (!canReportNow || !isReportDnsStats) {
            scheduleRetry(crash, alert, stateChange, dnsStats, canReportNow, isReportDnsStats, reportDelay);
        }
    }

    public void resetErrorState() {
        errorDelayMs = 1000L;
        errorRetryAttempt = 0L;
        logger.debug("RPT: clearErrorState error state reset errorDelayMS={} errorRetryAttempt={}", errorDelayMs, errorRetryAttempt);
    }


    public void scheduleRetry(final Crash crash, final Alert alert, final StateChange stateChange, final DnsStats dnsStats,
                              boolean canReportNow, boolean isReportDnsStats, long reportDelay) {
        // Never below 10 s; with the defaults getReportDelayMs is 300,000, so a 1,800 ms
        // reportDelay still yields a 5-minute retry.
        long retryDelay = Math.max(Math.max(reportDelay, getReportDelayMs()), 10 * 1000L);

        logger.info("RPT: delaying {} crash={} alert={} stateChange={} dnsStats={} canReportNow={} errorDelayMS={}", retryDelay, crash, alert, stateChange, dnsStats, canReportNow, reportDelay);

        // Retry only what was not sent now.
        final Crash crashLater = canReportNow ? null : crash;
        // Events sent now are nulled so the retry does not send them twice; stats follow their own
        // flag.
        final Alert alertLater = canReportNow ? null : alert;
        final StateChange stateChangeLater = canReportNow ? null : stateChange;
        final DnsStats dnsLater = isReportDnsStats ? null : dnsStats;
        TaskScheduler.INSTANCE.scheduleTask(new Runnable() {
            @Override
            public void run() {
                // The retry goes back through report, so the reporting, delay and readiness checks
                // apply again.
                report(crashLater, alertLater, stateChangeLater, dnsLater);
            }
        }, retryDelay, 0L);
    }

    /** Returns the smaller non-zero one of the event and stats delays, or 0 if both are 0. */
    public long getReportDelayMs() {
        long eventDelay = getEventDelayMs();
        long statsDelay = getStatsDelayMs();
        logger.info("RPT: eventDelay: {} statsDelay: {}", eventDelay, statsDelay);
        // Zero means no delay configured: event 300,000 and stats 0 give 300,000; when both are
        // nonzero the smaller is used.
        if(eventDelay == 0 && statsDelay == 0) {
            return 0;
        } else if(eventDelay == 0) {
            return statsDelay;
        } else if(statsDelay == 0) {
            return eventDelay;
        } else {
            // Return the soonest of either.
            return Math.min(eventDelay, statsDelay);
        }
    }

    public boolean isReportingEnabled() {
        return reportConfig.isReportEvents();
    }

    public long getEventDelayMs() {
        return 5 * 60 * 1000L;
    }

    public long getStatsDelayMs() {
        return 5 * 60 * 1000L;
    }

    /**
     * Policy hooks with constant defaults that subclasses can override to hold events back.
     */
    public boolean isSendAllowed() {
        return true;
    }

    public boolean isStatsReady() {
        return true;
    }

    public boolean isStateChangeSuppressed(StateChange stateChange) {
        return false;
    }

    public void onReportError() {
        logger.warn("RPT: onReportError updating last error time pref.");
        // The time is stored in preferences, where report reads it to compute the remaining delay.
        prefs.setLong(PrefKey.EVENTREPORTER_LAST_ERROR_TIME, System.currentTimeMillis());

        // Update error state.
        if (errorRetryAttempt < 3) {
            // Backoff grows 1 s, 2 s, 3 s over the first three errors; the fourth and later errors
            // use 60 s until resetErrorState.
            errorRetryAttempt++;
            errorDelayMs = errorRetryAttempt * 1000L;
        } else {
            errorDelayMs = 60 * 1000L;
        }
        logger.warn("RPT: onReportError updating error state retryAttempt={} errorDelayMS={}", errorRetryAttempt, errorDelayMs);
    }

    public void onReset() {}

    public void resetState()
    {
        // onReset runs first so subclass cleanup happens before the backoff returns to 1 s and
        // zero attempts.
        onReset();
        resetErrorState();
    }

    /**
     * The default send only logs the events and clears the error state, so each call counts as a
     * success.
     */
    public void sendEvents(Crash crash, Alert alert, StateChange stateChange, DnsStats dnsStats) throws IOException {
        logger.info("Event: crash={}, alert={}, stateChange={} dnsStats={}", crash, alert, stateChange, dnsStats);

        // Just clear the state.
        resetState();
    }


}

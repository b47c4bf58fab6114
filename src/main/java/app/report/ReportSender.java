/*
 * Sends batched crash, alert, state and DNS statistics reports through the CAS client, with timing
 * and registration checks taken from the auth settings. report() drops the very first report when
 * it has no state change, then hands off to the base reporter. sendEvents builds a request and
 * sends it, then clears the delayed sender's scheduling and error state and marks what was sent.
 * If sending fails, it repeats report() after errorDelayMs, but only when a state change or alert
 * is involved.
 */
package app.report;

import com.melvinor.akamai.protocol.CasReportRequest;
import com.velledex.common.config.AuthProviderConfig;
import com.velledex.common.config.ReportConfig;

import app.cas.protocol.CasApi;
import app.cache.error.WrappedException;
import f.g.setup.ProtectionStatusSource;
import app.account.match.ProxyService;
import app.prefs.Diagnostics;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.report.delayed.DelayedReportSender;
import app.report.events.EventReporter;
import app.report.events.ReportEventListener;
import app.sps.auth.SpsAuthApi;
import app.prefs.TaskScheduler;

import java.io.IOException;
import java.net.UnknownHostException;

public class ReportSender extends EventReporter {

	public final SpsAuthApi settings;

	public final CasApi client;

	public final ProtectionStatusSource protectionStatus;


	public ReportSender(ReportConfig reportConfig, SpsAuthApi settings, CasApi client, PreferencesApi prefs, ProtectionStatusSource protectionStatus, ProxyService proxy) {
		super(reportConfig, prefs, proxy);
		this.settings = settings;
		this.client = client;
		this.protectionStatus = protectionStatus;
	}

	@Override
	public synchronized void report(final ReportEventListener.Crash crash, final ReportEventListener.Alert alert, final ReportEventListener.StateChange stateChange, final ReportEventListener.DnsStats dnsStats) {

		final long lastEventTimeMs;
		// A stored last event report time of 0 means no report yet, and that first report goes
		// through only when it carries a state change.
		lastEventTimeMs = prefs.getLong(PrefKey.SPS_LAST_EVENT_REPORTTIME);

		if (lastEventTimeMs == 0 && stateChange == null) {
			logger.warn("RPT: Skipping first report: state == null");
			return;
		}

		super.report(crash, alert, stateChange, dnsStats);
	}

	/**
	 * Event and DNS statistics timing both come from the auth settings: whether each is due and
	 * how many milliseconds remain.
	 */
	@Override
	public boolean isSendAllowed() {
		return settings.isEventReportDue();
	}

	@Override
	public boolean isStatsReady() {
		return settings.isDnsStatReportDue();
	}

	@Override
	public long getEventDelayMs() {
		return settings.getEventReportRemainingMillis();
	}

	@Override
	public long getStatsDelayMs() {
		return settings.getDnsStatReportRemainingMillis();
	}

	@Override
	public boolean isReportingEnabled() {
		return reportConfig.isReportEvents() && settings.isRegistered();
	}

	@Override
	public void sendEvents(final ReportEventListener.Crash crash, final ReportEventListener.Alert alert, final ReportEventListener.StateChange stateChange, final ReportEventListener.DnsStats dnsStats) throws IOException {
		// Sending needs a client that supports the REPORT call and a stored settings
		// configuration; otherwise the events are only logged and dropped.
		if (client.supportsCall(AuthProviderConfig.Calls.REPORT.toString()) && settings.hasConfiguration()) {
			Diagnostics.assertTrue(!"0".equals(settings.getConfigVersion()));
			try {
				// simulate report error
				final boolean forceReportError = prefs.getBoolean(PrefKey.FORCE_REPORT_ERROR_ON_DISABLE);
				// With the FORCE_REPORT_ERROR_ON_DISABLE preference set, a first attempt to send
				// state 7 fails with an UnknownHostException so that the retry path below runs.
				if (stateChange != null &&
					stateChange.state == 7 &&
					forceReportError &&
					errorRetryAttempt == 0) {
					logger.debug("RPT: Forcing retry");
					throw new UnknownHostException("Testing report retry");
				}

				final boolean haveEvents = (crash != null || alert != null || stateChange != null);
				final boolean haveDnsStat = dnsStats != null;

				final CasReportRequest request;
				request = buildRequest(crash, alert, stateChange, dnsStats);

				client.report(request);

				// After a successful send the scheduled flag is cleared under the delayed sender's
				// lock, so the next scheduleRetry can queue a new task.
				final DelayedReportSender delayedSender = (DelayedReportSender) this;
				synchronized (delayedSender) {
					delayedSender.scheduled = false;
					delayedSender.resetErrorState();
				}

				// Pending crash, alert and state are cleared only when one of them was sent, and
				// pending stats only when stats were sent.
				if (haveEvents) {
					settings.markEventReported();
					onReset();
				}
				if (haveDnsStat) {
					settings.markDnsStatReported();
					clearStatsEvent();
				}
				logger.warn("RPT: sent crash={} alert={} stateChange={} dnsStats={}", request.getCrashes(), request.getAlerts(), request.getStates(), request.getStats());
			} catch (WrappedException e) {
				logger.warn("RPT: Nothing to send");
			} catch (Exception e) {
				onReportError();
				String message;
				// Failures are retried only when they carry a state change or an alert, by
				// rerunning report() with the same arguments; crash-only or stats-only failures
				// are just logged.
				if (stateChange != null || alert != null) {
					message = new StringBuilder("RPT: Error sending, attempt=").append
						(errorRetryAttempt).append(" retrying in ").append(errorDelayMs).toString();
					logger.warn(message, e);
					TaskScheduler.INSTANCE.scheduleTask(new Runnable() {

						@Override
						public void run() {
							report(crash, alert, stateChange, dnsStats);
						}
					}, errorDelayMs, 0);
				} else {
					message = "RPT: Error sending";
					logger.warn(message, e);
				}

			}
		} else {
			logger.warn("RPT: not configured, isCallConfigured={} hasConfiguration={}", client.supportsCall(AuthProviderConfig.Calls.REPORT.toString()), settings.hasConfiguration());
		}
	}

	public void clearStatsEvent() {
		throw null;
	}

	@Override
	public boolean isStateChangeSuppressed(final ReportEventListener.StateChange stateChange) {
		final boolean isImmediate;
		if (stateChange != null) {
			int state = stateChange.state;
			// states 0..7 are the feature enabled/disabled states
			isImmediate = state >= 0 && state <= 7;
			if (isImmediate) {
				logger.warn("RPT: Sending state immediately, isFeatureEnabledOrDisabledState. state={}", state);
				return true;
			}
		}
		return false;
	}

	public CasReportRequest buildRequest(final ReportEventListener.Crash crash, final ReportEventListener.Alert alert, final ReportEventListener.StateChange stateChange, final ReportEventListener.DnsStats dnsStats) throws WrappedException {
		throw null;
	}

}

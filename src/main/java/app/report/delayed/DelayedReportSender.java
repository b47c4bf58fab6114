/*
 * Keeps the latest crash, alert, state and DNS statistics waiting to be sent, and sends them from
 * one delayed task; it also builds the protocol request from stored credentials and those events.
 * scheduleRetry merges new events into the pending fields and queues a task only when none is
 * scheduled. The task reads the pending fields when it runs and passes them to report(). After a
 * successful send in the parent, onReset and clearStatsEvent clear what was sent. Pending fields
 * are written only under this object's lock.
 */
package app.report.delayed;

import com.melvinor.akamai.protocol.CasReportRequest;
import com.melvinor.akamai.protocol.CasReportRequest.AlertReportData;
import com.melvinor.akamai.protocol.CasReportRequest.CrashReportData;
import com.melvinor.akamai.protocol.CasReportRequest.StatReportData;
import com.melvinor.akamai.protocol.CasReportRequest.StateReportData;
import com.melvinor.akamai.protocol.impl.AuthenticationCredential;
import com.velledex.common.config.ReportConfig;

import app.cas.protocol.CasApi;
import app.cache.error.WrappedException;
import f.g.setup.ProtectionStatusSource;
import app.account.match.ProxyService;
import app.prefs.PreferencesApi;
import app.prefs.TaskScheduler;
import app.report.ReportSender;
import app.report.StateReporter;
import app.report.events.ReportEventListener.Alert;
import app.report.events.ReportEventListener.Crash;
import app.report.events.ReportEventListener.DnsStats;
import app.report.events.ReportEventListener.StateChange;
import app.sps.auth.SpsAuthApi;

import java.util.concurrent.TimeUnit;

public class DelayedReportSender extends ReportSender {

	public Crash pendingCrash;

	public Alert pendingAlert;

	public StateChange pendingState;

	public DnsStats pendingStats;

	/**
	 * Set when scheduleRetry queues a task and cleared after a successful send or by resetState;
	 * while it is true, scheduleRetry only updates the pending fields.
	 */
	public boolean scheduled = false;

	public DelayedReportSender(final ReportConfig reportConfig, final SpsAuthApi settings, final CasApi client, final PreferencesApi prefs, final ProtectionStatusSource protectionStatus, final ProxyService proxy) {
		super(reportConfig, settings, client, prefs, protectionStatus, proxy);
	}

	@Override
	public synchronized void onReset() {
		logger.warn("RPT: Clearing events");
		pendingCrash = null;
		pendingAlert = null;
		pendingState = null;
	}

	@Override
	public void scheduleRetry(final Crash crash, final Alert alert, final StateChange state, final DnsStats dnsStats, final boolean forceCrash, final boolean forceAlert, final long errorDelayMs) {
		long reportDelayMs = getReportDelayMs();
		// The task waits for the longer of the two delays; for example, a 5000 ms error delay and
		// a 2000 ms report delay give 5000 ms.
		final long delayMs = Math.max(errorDelayMs, reportDelayMs);
		// A set forceCrash drops the passed crash, alert and state, and a set forceAlert drops the
		// passed stats, so the matching pending fields keep their values.
		final Crash localCrash = forceCrash ? null : crash;
		// A pending field is replaced only by a non-null value, so a later call without an alert
		// keeps the alert already pending.
		synchronized (this) {
			if (localCrash != null) {
				pendingCrash = localCrash;
			}
		}
		final Alert localAlert = forceCrash ? null : alert;
		synchronized (this) {
			if (localAlert != null) {
				pendingAlert = localAlert;
			}
		}
		final StateChange localState = forceCrash ? null : state;
		synchronized (this) {
			if (localState != null) {
				pendingState = localState;
			}
		}
		final DnsStats localDnsStat = forceAlert ? null : dnsStats;
		synchronized (this) {
			if (localDnsStat != null) {
				pendingStats = localDnsStat;
			}
		}
		logger.info("RPT: delaying {} crash={} alert={} stateChange={} dnsStats={} canReportNow={} errorDelayMS={}", delayMs, pendingCrash, pendingAlert, pendingState, pendingStats, forceCrash, errorDelayMs);

		// While a task waits, further calls only update the pending fields, which that task then
		// picks up.
		if (!scheduled) {
			scheduled = true;

			final DelayedReportSender sender = this;
			TaskScheduler.INSTANCE.scheduleTask(new Runnable() {

				@Override
				public void run() {
					Crash crash;
					Alert alert;
					StateChange state;
					DnsStats stats;
					// the pending events are read when the task runs
					synchronized (sender) {
						crash = sender.pendingCrash;
						alert = sender.pendingAlert;
						state = sender.pendingState;
						stats = sender.pendingStats;
					}
					sender.report(crash, alert, state, stats);
				}
			}, delayMs, 0L);
		}
	}

	@Override
	public synchronized void resetState() {
		scheduled = false;
		resetErrorState();
	}

	@Override
	public synchronized void clearStatsEvent() {
		logger.warn("RPT: Clearing stats event");
		pendingStats = null;
	}

	@Override
	public CasReportRequest buildRequest(final Crash crash, final Alert alert, final StateChange stateChange, final DnsStats dnsStats) throws WrappedException {
		// haveEvent leaves out the state change; it decides whether a state must be forced when
		// stateChange is null.
		final boolean haveEvent = crash != null || alert != null || dnsStats != null;

		String registrationToken = settings.loadRegistrationInfo().apiDomain;
		String authKeyId = settings.getAuthNKeyId();
		String authKeyType = settings.getAuthNKeyType();
		String authKey = settings.getAuthNKey();
		AuthenticationCredential authCredentials = new AuthenticationCredential(authKeyId, authKeyType, authKey);

		String customerId = settings.getCustomerId();
		String deviceId = settings.getDeviceId();
		String softwareVersion = settings.getSoftwareVersion();
		String configVersion = settings.getConfigVersion();

		// CRASH #########################################
		CrashReportData crashReport;
		if (crash == null) {
			crashReport = null;
		} else {
			// Milliseconds are turned into whole seconds by truncation, so 1500 ms becomes 1.
			long crashTimestamp = TimeUnit.MILLISECONDS.toSeconds(crash.timestamp);
			String crashMessage = crash.message;
			crashReport = new CrashReportData(crashTimestamp, crashMessage);
		}

		// ALERT #########################################
		AlertReportData alertData;
		if (alert == null) {
			alertData = null;
		} else {
			long alertTimeStamp = TimeUnit.MILLISECONDS.toSeconds(alert.getTimestamp());
			alertData = new AlertReportData(alertTimeStamp, alert.getMessage());
		}

		// STATE #########################################
		StateReportData stateReport = null;
		// While protection status is initializing, no state is sent, not even a state change that
		// was passed in.
		if (protectionStatus != null && protectionStatus.isInitializing()) {
			logger.warn("RPT: dropping state, due to isInitializing=true, event={} protectionStatus={}", stateChange, protectionStatus);
		} else if (stateChange == null && !haveEvent) {
			logger.warn("RPT: No state to report");
		} else {
			int stateCode;
			long stateTimestamp;
			if (stateChange != null) {
				logger.warn("RPT: Retrieving state from event");
				stateCode = stateChange.state;
				stateTimestamp = stateChange.timestamp;
			} else {
				logger.warn("RPT: Forcing state event");
				// With no state change but another event present, the current protection status is
				// sent as 1003 when protected and 1004 otherwise, stamped with the current time.
				ProtectionStatusSource protectionStatus = this.protectionStatus;
				boolean isEnabled = protectionStatus != null && protectionStatus.isProtected();

				stateTimestamp = System.currentTimeMillis(); // fake timestamp with system time
				stateCode = isEnabled ? 1003 : 1004;
			}
			// A code that toState cannot map leaves stateReport null, and the rest of the request
			// is still built.
			try {
				long timestamp = TimeUnit.MILLISECONDS.toSeconds(stateTimestamp);
				StateReportData.State state = StateReporter.toState(stateCode);
				stateReport = new StateReportData(timestamp, state);
			} catch (WrappedException e) {
				// unmapped states are not reported
			}
		}

		// STATISTICS #########################################

		StatReportData statReport;
		if (dnsStats == null) {
			statReport = null;
		} else {
			long timestamp = TimeUnit.MILLISECONDS.toSeconds(dnsStats.timestamp);
			// value1 becomes the interval, and value2 to value5 become the four data counts.
			long interval = dnsStats.value1;
			long d1 = dnsStats.value2;
			long d2 = dnsStats.value3;
			long d3 = dnsStats.value4;
			long d4 = dnsStats.value5;
			StatReportData.Data data = new StatReportData.Data(d1, d2, d3, d4);
			statReport = new StatReportData(timestamp, interval, data);
		}
		final CasReportRequest report = new CasReportRequest(
			registrationToken
			, authCredentials
			, customerId
			, deviceId
			, softwareVersion
			, configVersion
			, crashReport
			, alertData
			, stateReport
			, statReport);
		return report;
	}
}

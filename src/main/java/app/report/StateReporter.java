/*
 * Maps numeric feature state codes to protocol state values, and passes a state change on to the
 * base dispatcher only when its code maps.
 */
package app.report;

import com.melvinor.akamai.protocol.CasReportRequest;
import com.velledex.common.config.ReportConfig;

import app.prefs.Diagnostics;
import app.cache.error.WrappedException;
import app.report.events.EventDispatcher;
import app.report.events.ReportTarget;

public class StateReporter extends EventDispatcher {

	public StateReporter(final ReportTarget target
		, final ReportConfig reportConfig) {
		super(target, reportConfig);
	}

	public static CasReportRequest.StateReportData.State toState(final int stateCode) throws WrappedException {
		CasReportRequest.StateReportData.State state = null;
		// Codes 1001 to 1004, 6 and 7 map to a state. Codes 0 to 5, 8 and 9 leave it null, and any
		// other code also trips a diagnostic assertion. A null state always ends in a
		// WrappedException, so toState(1003) returns RESUMED while toState(4) throws.
		switch (stateCode) {
			case 1003:
				state = CasReportRequest.StateReportData.State.RESUMED;
				break;
			case 1004:
				state = CasReportRequest.StateReportData.State.STOPPED;
				break;
			case 1001:
				state = CasReportRequest.StateReportData.State.ON_NET;
				break;
			case 1002:
				state = CasReportRequest.StateReportData.State.OFF_NET;
				break;

			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 8:
			case 9:
				// ignore
				break;
			case 6:
				state = CasReportRequest.StateReportData.State.ENABLED;
				break;
			case 7:
				state = CasReportRequest.StateReportData.State.DISABLED;
				break;
			default:
				Diagnostics.assertWithMessage(false, "Unknown event");
				break;
		}
		if (state == null) {
			throw new WrappedException("State change " + stateCode + " not supported");
		}
		return state;
	}

	@Override
	public void onFeatureStateChange(final long timestamp, final int state) {
		try {
			// The result is discarded; the call only serves as a check, so an unmapped code throws
			// before the base handler runs and is logged instead.
			toState(state);
			super.onFeatureStateChange(timestamp, state);
		} catch (WrappedException e) {
			logger.info("RPT: ignoring unmapped state: {}", state);
		}
	}
}

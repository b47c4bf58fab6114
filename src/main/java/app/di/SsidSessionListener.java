/*
 * On each connection-type change to Wi-Fi, checks whether a new SSID session has started and, if
 * so, prepares the SsidSessionTracker's pending session state under its lock. An empty pending
 * state is reset in place. One that still holds SSID entries is moved to the tracker's list and
 * replaced, so its entries are kept.
 */
package app.di;

import com.velledex.agent.messaging.model.ConnectionType;

import app.cache.manager.SsidSessionTracker;
import app.prefs.ResultCallback;

import org.slf4j.Logger;

public class SsidSessionListener implements ResultCallback {
	public final app.cache.usage.AgentSettingsStore wifiTracker;

	public final SsidSessionTracker aggregator;

	public SsidSessionListener(final AppModule appModule, final SsidSessionTracker aggregator, final app.cache.usage.AgentSettingsStore wifiTracker) {
		this.aggregator = aggregator;
		this.wifiTracker = wifiTracker;
	}

	@Override
	public void callback(final Object value) {
		// The value must be a ConnectionType; any other type throws ClassCastException here.
		final ConnectionType connType = (ConnectionType) value;
		if (connType == ConnectionType.WIFI) {
			final String ssid = wifiTracker.getToken();
			final boolean newSession = wifiTracker.isFlagSet(ssid);
			final Logger log = SsidSessionTracker.LOG;
			log.warn("SSID Session: new connType={}, ssid={}, isNewSession={}", connType, ssid, Boolean.valueOf(newSession));
			if (newSession) {
				// The lock covers pending and ssidEntries together, so the emptiness check and the
				// reset or swap happen as one step.
				synchronized (aggregator.lock) {
					if (aggregator.pending.ssidEntries.isEmpty()) {
						log.warn("SSID Session: resetting state");
						final SsidSessionTracker.SessionState state = aggregator.pending;
						state.protectedFlag = null;
						state.acceleratedFlag = false;
						state.deadzoneFlag = false;
						state.ssidEntries.clear();
					} else {
						log.warn("SSID Session: state still pending aggregation, saving");
						aggregator.ssidEntries.add(aggregator.pending);
						aggregator.pending = new SsidSessionTracker.SessionState();
					}
				}
			}
		}
	}
}

/*
 * On a config result, casts it to MoboConfig, runs the bonding-policy validation again, then
 * passes the config to the trial manager.
 */
package app.cache.manager;

import app.prefs.ResultCallback;

import com.velledex.common.config.MoboConfig;

public class ConfigUpdateCallback implements ResultCallback
{
	public final ReportManager manager;

	public ConfigUpdateCallback(ReportManager manager) {
		this.manager = manager;
	}

	@Override
	public void callback(Object result) {
		// A result that is not a MoboConfig throws ClassCastException here, so neither step below
		// runs.
		MoboConfig config = (MoboConfig)result;
		this.manager.featureController.validateBondingPolicy();
		this.manager.trialManager.onConfigUpdated(config);
	}
}

/*
 * Reacts to a configuration update message by taking the global section of the received config and
 * passing it to the BandwidthManager, logging a warning on each update.
 */
package app.di;

import android.util.Log;

import com.velledex.common.config.GlobalConfig;

public class ConfigUpdateListener extends app.cache.manager.MessageEventListener {
	public final app.bandwidth.BandwidthManager configUpdater;

	public ConfigUpdateListener(final AppModule appModule, final app.bandwidth.BandwidthManager configUpdater) {
		super();
		this.configUpdater = configUpdater;
	}

	@Override
	public void handleMessage(final app.prefs.ConfigUpdateEvent mmcMessage) {
		final GlobalConfig globalConfig = mmcMessage.config.getGlobal();
		Log.w("MoboConfig", "Received YML update");
		configUpdater.applyGlobalConfig(globalConfig);
	}
}

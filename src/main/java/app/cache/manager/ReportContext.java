/*
 * Groups the report configuration, the preferences store and the device-info target so they can be
 * passed around together; all three fields are final and set only by the constructor.
 */
package app.cache.manager;

import app.logging.LoggerProvider;
import com.velledex.common.config.ReportConfig;
import app.prefs.PreferencesApi;

import org.slf4j.Logger;

public class ReportContext
{
	public static final Logger LOGGER = LoggerProvider.INSTANCE.loggerFactory
		.getLogger(ReportContext.class.getName());
	public final ReportConfig reportConfig;
	public final PreferencesApi stateStore;
	public final ProxyDiscoveryTarget deviceInfo;

	public ReportContext(ReportConfig reportConfig, PreferencesApi stateStore, ProxyDiscoveryTarget deviceInfo) {
		this.reportConfig = reportConfig;
		this.stateStore = stateStore;
		this.deviceInfo = deviceInfo;
	}
}

/*
 * Abstract base for named heartbeat senders, with an enabled flag and a current interval.
 * Subclasses implement start, interval changes, the activity check, sending, status and host
 * lookup. The base only resolves the port from shared preferences and loads the screen-on and
 * screen-off intervals from the global config.
 */
package app.cache.manager;

import android.content.Context;
import android.content.SharedPreferences;

import app.logging.LoggerProvider;
import app.prefs.ResultCallback;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;

import org.slf4j.Logger;

public abstract class HeartbeatManager {
	public static final Logger LOGGER = LoggerProvider.INSTANCE.loggerFactory.getLogger(HeartbeatManager.class.getSimpleName());
	/**
	 * These static intervals are shared by all instances and are overwritten from the global
	 * config each time an instance is constructed.
	 */
	public static long screenOnInterval = 2000L;
	public static long screenOffInterval = 10000L;
	public final String name;
	public boolean enabled = true;
	public long intervalMillis;

	public HeartbeatManager(String name) {
		// The interval is copied before the statics are refreshed. So the first instance starts at
		// 2000, and each later one starts at the screen-on value that the previous construction
		// loaded.
		this.intervalMillis = screenOnInterval;
		this.name = name;
		GlobalConfig config = MoboConfigInstance.get().getGlobal();
		screenOnInterval = config.getHeartbeatScreenOnInterval();
		screenOffInterval = config.getHeartbeatScreenOffInterval();
	}

	public int getPort(final SharedPreferences sharedPreferences) {
		// A stored "port" int wins. Without one, the proxy port from the global config is used.
		return sharedPreferences.getInt("port", MoboConfigInstance.get().getGlobal().getProxyPort());
	}

	public abstract void start(final Context context, final ResultCallback<Boolean> callback);

	public abstract void setInterval(final Context context, final int interval, final ResultCallback<Boolean> callback);

	public abstract boolean isActive(final Context context, final int port);

	public abstract void sendHeartbeat(final Context context, final int port, final String message, final ResultCallback<Boolean> callback);

	public abstract String getStatus(final Context context);

	public abstract String getHost(final SharedPreferences preferences);
}

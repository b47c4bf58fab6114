/*
 * After each aggregation pass, reads the current connection details and pushes the connection
 * type, a cleaned sub type and the Wi-Fi security type to the compression proxy state. The
 * aggregated records map is not read, so aggregation only decides when this runs. Any Exception is
 * logged as a warning and swallowed, so none reaches the caller.
 */
package app.cache.manager;

import android.content.Context;

import app.cache.CompressionProxyState;
import app.cache.ConnectionDetailsManager;
import app.cache.aggregate.AggregationListener;
import app.di.WifiUtils;
import app.prefs.NetworkPolicy;
import app.prefs.PreferencesApi;
import app.traffic.RequestRecord;

import com.velledex.agent.messaging.model.ConnectionType;

import java.util.List;
import java.util.Map;

public class ConnectivityReporter implements AggregationListener
{
	public final ConnectionDetailsManager connectionInfo;
	public final CompressionProxyState connectionSender;
	public final Context context;
	public final PreferencesApi store;
	public final NetworkPolicy tracker;

	public ConnectivityReporter(ConnectionDetailsManager connectionInfo,
			CompressionProxyState connectionSender, Context context, PreferencesApi store,
			NetworkPolicy tracker) {
		this.connectionInfo = connectionInfo;
		this.connectionSender = connectionSender;
		this.context = context;
		this.store = store;
		this.tracker = tracker;
	}

	public void onAggregated(Map<String,List<RequestRecord>> map) {
		try {
			// Called before the fields are read, so connectionType and previousConnectionSubType
			// are taken after the change notification.
			connectionInfo.onConnectionChange(false);
			ConnectionType connectionType = connectionInfo.connectionType;
			String subType = connectionInfo.previousConnectionSubType;
			// A null or empty sub type is only logged and passed on as it is. The literal
			// "UNKNOWN" is replaced by null before it is sent.
			if (subType == null || subType.isEmpty()) {
				ClientManager.LOGGER.warn("Connection Sub Type is null or empty...");
			} else if (subType.equals("UNKNOWN")) {
				ClientManager.LOGGER.warn("Connection Sub Type returned as UNKOWN...");
				subType = null;
			}
			connectionSender.setConnectionTypeInfo(connectionType, subType,
					WifiUtils.getWifiSecurityType(context, connectionType, store, false), store,
					tracker);
		} catch (Exception e) {
			ClientManager.LOGGER.warn("Error getting connectivity type", e);
		}
	}
}

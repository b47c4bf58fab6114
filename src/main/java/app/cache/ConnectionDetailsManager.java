/*
 * Tracks the device's current and previous connection type and subtype and fans out changes.
 * onConnectionChange asks the subclass to resolve the new state, records it under lock and lets
 * the subclass apply it. Only when type or subtype changed does it reset the network monitor,
 * clear the VPN-revoked preference when not on J2objc, post the new type to the event bus and call
 * every registered listener.
 */
package app.cache;

import com.velledex.agent.messaging.model.ConnectionType;

import app.cache.usage.ConnectionStats;
import app.cache.usage.ResponseHandler;
import app.console.ConnectionState;
import app.logging.LoggerProvider;
import app.prefs.ConnectionTypeHolder;
import app.prefs.NetworkPolicy;
import app.prefs.PlatformFlags;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.ResultCallback;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

public abstract class ConnectionDetailsManager implements CacheObserver
{
	public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(ConnectionDetailsManager.class.getSimpleName());
	
	public volatile boolean connected = false;
	public volatile ConnectionType connectionType = ConnectionType.NONE;
	public volatile String connectionSubType = "";
	/**
	 * Hold the values from before the most recent onConnectionChange call.
	 */
	public volatile ConnectionType previousConnectionType = ConnectionType.NONE;
	public volatile String previousConnectionSubType = "";
	public volatile boolean vpnCheckPending = false;
	/** Whether the current network has a captive portal (set by the captive portal check). */
	public volatile boolean captive = false;
	/** Whether the current network has ever shown a captive portal. */
	public volatile boolean everCaptive = false;
	public boolean reconnectPending;
	public final Object lock = new Object();
	public final Set<ResultCallback<ConnectionType>> listeners = new HashSet<>();
	public final ResponseHandler eventBus;
	public CompressionProxyState proxyState;
	public PreferencesApi preferences;
	public NetworkPolicy storage;
	public ConnectionState networkInfo;
	public ConnectionStats networkMonitor;

	public ConnectionDetailsManager(CompressionProxyState state, PreferencesApi pa, NetworkPolicy nst, ConnectionState cdr, ConnectionStats nm, ResponseHandler eb)
	{
		logger.info("new conn details mgt");
		proxyState = state;
		preferences = pa;
		storage = nst;
		networkInfo = cdr;
		networkMonitor = nm;
		eventBus = eb;
	}
	
	public ConnectionType getConnectionType()
	{
		return connectionType;
	}
	
	public boolean isConnected()
	{
		return connected;
	}

	public final void onConnectionChange(boolean vpnConnected)
	{
		boolean typeChanged = false;

		synchronized(lock)
		{
			logger.info("onConnectionChange entered: prev {}/{} current {}/{}", previousConnectionType, previousConnectionSubType, connectionType, connectionSubType);

			previousConnectionType = connectionType;
			previousConnectionSubType = connectionSubType;
			// One-element arrays act as out parameters; if the subclass writes nothing, the
			// subtype is empty and connected is false.
			String[] subTypeHolder = {""};
			boolean[] connectedHolder = {false};

			ConnectionType newType = resolveConnectionType(subTypeHolder, connectedHolder);
			connectionType = newType;
			connectionSubType = subTypeHolder[0];
			connected = connectedHolder[0];

			// resolveConnectionType must not return null, since equals is called on the stored
			// type; a move from WIFI/"a" to WIFI/"b" counts as a change through the subtype alone.
			boolean changed = !connectionType.equals(previousConnectionType) || !connectionSubType.equals(previousConnectionSubType);
			typeChanged = changed;
			if (changed)
			{
				logger.warn("Connection change: previous={}/{} current={}/{}", previousConnectionType, previousConnectionSubType, connectionType, connectionSubType);
				vpnCheckPending = false;
				reconnectPending = false;
			}

			// Runs on every call, changed or not, while lock is held.
			applyConnectionChange(vpnConnected);
		}

		if (connectionType == ConnectionType.NONE)
		{
			logger.warn("No active network, isAirplaneMode={}", isAirplaneMode());
		}
		else
		{
			logger.debug("Active network: {}/{} isConnected={}", connectionType, connectionSubType, connected);
		}

		// typeChanged is carried out of the lock so these notifications run after it is released.
		if (typeChanged)
		{
			networkMonitor.reset();
			if (!PlatformFlags.isJ2objc())
			{
				logger.warn("On connection change, setting vpn revoked to FALSE");
				preferences.setBoolean(PrefKey.VPN_REVOKED, false);
			}
			
			eventBus.onComplete(new ConnectionTypeHolder(connectionType));
			
			synchronized(listeners)
			{
				// Listeners are called while the set is locked and being iterated, so a callback
				// must not call addConnectionListener.
				for(ResultCallback<ConnectionType> iter : listeners)
				{
					iter.callback(connectionType);
				}
			}
		}
	}

	/**
	 * Must store the subtype in out1[0] and the connected flag in out2[0].
	 */
	public abstract ConnectionType resolveConnectionType(String[] out1, boolean[] out2);

	public abstract Boolean isAirplaneMode();

	public abstract void applyConnectionChange(boolean vpnConnected);

	public void addConnectionListener(ResultCallback<ConnectionType> cb)
	{
		synchronized(listeners)
		{
			listeners.add(cb);
		}
	}
}

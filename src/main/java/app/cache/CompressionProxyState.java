/*
 * Shared state for the data compression proxy. It holds an enabled flag gated by global config, a
 * per-connection-type table of subtype and security labels, and priority-keyed maps of pending
 * cache keys, timestamps and sizes. Connection updates run under lockTwo; when they change the
 * table and are meant to propagate, they push the new info to the proxy manager after the lock is
 * released. Pending entries are kept under lock in insertion-ordered sets.
 */
package app.cache;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.config.MoboConfigInstance;

import account.store.Account2;
import app.account.match.AccountRegistry;
import app.bandwidth.AppSession;
import app.bandwidth.TrafficListener;
import app.cache.model.CacheFileKey;
import app.console.ManagementConsoleManager;
import app.logging.LoggerProvider;
import app.prefs.ConnectionTypeInfo;
import app.prefs.Diagnostics;
import app.prefs.NetworkPolicy;
import app.prefs.PreferencesApi;
import app.prefs.WifiSecurityType;
import app.cache.queue.RequestQueue;
import app.cache.rules.RuleCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

public class CompressionProxyState
{
	public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(AppSession.class.getName());
	public final DataCompressionProxyManager proxyManager;
	
	public CompressionProxyState(DataCompressionProxyManager dcpm)
	{
		new HashMap<>();
		new HashMap<>();
		version = 0;
		ready = false;
		// The table is indexed by ConnectionType ordinal, so the entry at position i must describe
		// the constant with ordinal i; updateConnectionTypeInfo asserts this for each entry it
		// touches.
		connectionInfos = new ConnectionTypeInfo[]
		{
			new ConnectionTypeInfo(ConnectionType.WIFI, "SECURED", WifiSecurityType.WPA),
			new ConnectionTypeInfo(ConnectionType.CELLULAR, "UNKNOWN", WifiSecurityType.NOT_APPLICABLE),
			new ConnectionTypeInfo(ConnectionType.NONE, "UNKNOWN", WifiSecurityType.NOT_APPLICABLE),
			new ConnectionTypeInfo(ConnectionType.ALL, "SECURED", WifiSecurityType.NOT_APPLICABLE),
			new ConnectionTypeInfo(ConnectionType.ROAMING, "SECURED", WifiSecurityType.NOT_APPLICABLE)
		};
		connectionType = ConnectionType.WIFI;
		enabled = false;
		active = false;
		proxyManager = dcpm;
	}

	public boolean isReady()
	{
		return ready;
	}

	public void setEnabled(boolean enabled)
	{
		// The global config flag overrides the argument: when the flag is off, the stored value is
		// always false.
		if (!MoboConfigInstance.get().getGlobal().isEnableChromeDataCompressionProxyCaching())
		{
			enabled = false;
			logger.warn("Chrome DCP caching disabled by config");
		}
		
		logger.warn("Chrome DCP caching enabled=" + enabled);
		this.enabled = enabled;
	}

	public AccountRegistry getConnectionProbe()
	{
		return connectionProbe;
	}

	public ConnectionTypeInfo getCurrentConnectionInfo()
	{
		return getConnectionInfo(connectionType);
	}

	/**
	 * A null type means the current connection type; the read is done under lockTwo, as are all
	 * table writes.
	 */
	public ConnectionTypeInfo getConnectionInfo(ConnectionType type)
	{
		synchronized(lockTwo)
		{
			if (type == null)
			{
				return connectionInfos[connectionType.ordinal()];
			}
			else
			{
				return connectionInfos[type.ordinal()];
			}
		}
	}

	public int getVersion()
	{
		return version;
	}

	public RuleCache getRuleCache()
	{
		return ruleCache;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public boolean isActive()
	{
		return active;
	}

	/**
	 * Same as updateConnectionTypeInfo with propagate true, so the current type switches to type.
	 */
	public boolean setConnectionTypeInfo(ConnectionType type, String subtype, WifiSecurityType securityType, PreferencesApi settings, NetworkPolicy networkStorage)
	{
		return updateConnectionTypeInfo(true, type, subtype, securityType, settings, networkStorage);
	}

	public boolean updateConnectionTypeInfo(boolean propagate, ConnectionType ct, String newConnSubtype, WifiSecurityType newWifiSecurityType, PreferencesApi settings, NetworkPolicy networkStorage)
	{
		if (ct == null)
		{
			ct = connectionType;
		}
		
		// An ordinal past the table end means the table has no entry for that type.
		if (ct.ordinal() > connectionInfos.length-1)
		{
			throw new IllegalStateException("Unsupported connection type");
		}
		
		if (logger.isDebugEnabled())
		{
			logger.debug("setConnectionTypeInfo: ConnectionType=" + ct + " connectionSubType=" + newConnSubtype + " wifiConnectionSecurityType=" + newWifiSecurityType);
		}
		
		boolean updated = false;
		ConnectionTypeInfo ci = null;
		
		synchronized(lockTwo)
		{
			ConnectionType oldCT = connectionType;
			// Without propagate, only the table entry is refreshed; the current type and the proxy
			// manager are left alone.
			if (propagate)
			{
				connectionType = ct;
			}
			
			int index = ct.ordinal();
			Diagnostics.assertTrue(ct == connectionInfos[index].connectionType);
			
			String subType = connectionInfos[index].subType;
			// A null or empty subtype keeps the stored one.
			boolean nullSubtype = newConnSubtype == null || newConnSubtype.isEmpty();
			newConnSubtype = (nullSubtype ? subType : newConnSubtype);
			
			String securityType = connectionInfos[index].securityType;
			if (newWifiSecurityType != null)
			{
				if (ct == ConnectionType.WIFI)
				{
					securityType = newWifiSecurityType.label;
				}
			}
			
			// A new security label is taken only for WIFI; every other type is stored as Not
			// applicable.
			if (ct != ConnectionType.WIFI)
			{
				securityType = "Not applicable";
			}
			
			// Compared against the info of the type that was current before this call
			ci = connectionInfos[oldCT.ordinal()];
			// Example: the current type is WIFI and the call passes CELLULAR with no subtype. The
			// subtype becomes the CELLULAR entry's, but the WIFI info's type differs from
			// CELLULAR, so the CELLULAR entry is rebuilt and updated is true.
			boolean unchanged = ci.connectionType.equals(ct) && ci.subType.equals(newConnSubtype) && ci.securityType.equals(securityType);
			
			if (!unchanged)
			{
				connectionInfos[index] = new ConnectionTypeInfo(ct, newConnSubtype, securityType, null);
				ci = connectionInfos[index];
				updated = true;
			}
		}
		
		if (updated && propagate)
		{
			// Runs outside lockTwo, with the entry just stored, and only for a propagated change.
			proxyManager.updateDcpConfig(ci, settings, networkStorage);
		}
		
		return updated;
	}

	public void recordTimestamp(int priority)
	{
		// Keeps only the latest time per priority; an earlier value is overwritten.
		timestamps.put(priority, System.currentTimeMillis());
	}

	public void addPendingEntry(int priority, String key, Long value, long hashId)
	{
		CacheFileKey newEntry = new CacheFileKey(key, value, hashId);
		synchronized(lock)
		{
			LinkedHashSet<CacheFileKey> set = pendingEntries.get(priority);
			
			if (set == null)
			{
				set = new LinkedHashSet<CacheFileKey>();
				pendingEntries.put(priority, set);
			}
			else
			{
				// Removing an equal entry first moves it to the end of the insertion order and
				// replaces it with the new object; add alone would leave the old one in place.
				set.remove(newEntry);
			}
			
			set.add(newEntry);
		}
	}
	
	public final Map<Integer, LinkedHashSet<CacheFileKey>> pendingEntries = new HashMap<Integer, LinkedHashSet<CacheFileKey>> ();
	
	public String appName;
	public Account2 appConfig;
	public ManagementConsoleManager cacheManager;
	public final Object lock = new Object();
	public final List<TrafficListener> listeners = new ArrayList<TrafficListener>();
	public final Map<Integer, Long> timestamps = new HashMap<Integer, Long>();
	
	public final Map<Integer, Long> sizes = new HashMap<Integer, Long>();
	
	public final List<String> ignoredHeaders = new LinkedList<String>();
	
	public final RequestQueue requestQueue = new RequestQueue();
	public final RuleCache ruleCache = new RuleCache();
	
	public final AccountRegistry connectionProbe = new AccountRegistry();
	
	public final Object lockTwo = new Object();
	public ConnectionType connectionType;
	public final AtomicLong lastUpdate = new AtomicLong();
	public int version;
	public boolean enabled;
	public boolean active;
	public ConnectionTypeInfo[] connectionInfos;
	public boolean ready;
}

/*
 * Sets or clears the proxy of the Wi-Fi network the device is connected to, leaving how a proxy is
 * stored in a WifiConfiguration to subclass hooks. Status and setting both look up the current
 * network id, find its saved configuration and hand it to the hooks. After a successful apply the
 * config is saved, then Wi-Fi is turned off and on so the reconnect uses it.
 */
package app.proxy;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.lang.reflect.Field;

import org.slf4j.Logger;

import app.logging.LoggerProvider;

public abstract class WifiProxyMethod extends ProxyMethod
{
	public final static Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(WifiProxyMethod.class.getName());

	@Override
	public ProxyResult disableProxy(Context context)
	{
		logger.warn("disableProxy");
		// A null host, port 0 and null exclusion list form the clearing request that applyProxy
		// receives.
		return setWifiProxy(context, null, 0, null);
	}

	@Override
	public ProxyResult enableProxy(Context context, String proxyHost, int proxyPort, String excludeHosts)
	{
		logger.warn("enableProxy: host=" + proxyHost + " port=" + proxyPort + " exclude=" + excludeHosts);
		return setWifiProxy(context, proxyHost, proxyPort, excludeHosts);
	}

	@Override
	public ProxyResult getProxyStatus(Context context)
	{
		ProxyResult result = new ProxyResult();
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiConfiguration config;
		int currentId = getCurrentNetworkId(wifi);

		if(currentId == -1)
		{
			result.message = "No current config";
			return result;
		}

		config = null;
		// The first saved network whose id matches the connected one is used.
		for (WifiConfiguration conf : wifi.getConfiguredNetworks())
		{
			if (conf.networkId == currentId)
			{
				config = conf;
				break;
			}
		}

		// can't find current config
		if (config == null)
		{
			result.message = "No current config";
			return result;
		}

		return readProxyFromConfig(config);
	}

	/**
	 * Returns the first field with exactly this name, or null when none matches.
	 */
	public Field findField(Field[] fields, String name)
	{
		for(Field field : fields)
			if(field.getName().equals(name))
				return field;

		return null;
	}

	/** Get current network id */
	public int getCurrentNetworkId(WifiManager wifi)
	{
		// -1 is the shared 'no network' value: a null manager, disabled Wi-Fi, or connection info
		// without a network.
		if(wifi == null)
		{
			Log.e("ProxyMethod", "WifiManager is null");
			return -1;
		}

		if(!wifi.isWifiEnabled())
		{
			Log.e("ProxyMethod", "WifiManager disabled");
			return -1;
		}

		WifiInfo wifiInfo = wifi.getConnectionInfo();
		return wifiInfo.getNetworkId();
	}

	/** Turn wifi off and on */
	public boolean reconnectWifi(WifiManager wifi)
	{
		// Enabling is attempted only after disabling succeeds; if enabling then fails, Wi-Fi is
		// left off.
		if (!wifi.setWifiEnabled(false))
		{
			Log.e("ProxyMethod", "Can't disable wifi");
			return false;
		}
		else if (!wifi.setWifiEnabled(true))
		{
			Log.e("ProxyMethod", "Can't enable wifi");
			return false;
		}
		return true;
	}

	/** Update and save config */
	public boolean saveWifiConfig(WifiManager wifi, WifiConfiguration config)
	{
		// updateNetwork returns -1 on failure; saveConfiguration then persists the change before
		// any reconnect.
		int netId = wifi.updateNetwork(config);
		if (netId == -1)
		{
			Log.d("ProxyMethod", "Update config failed");
			return false;
		}
		else if (!wifi.saveConfiguration())
		{
			Log.d("ProxyMethod", "Can't save config");
			return false;
		}
		return true;
	}

	public ProxyResult setWifiProxy(Context context, String host, int port, String exclusionList)
	{
		ProxyResult result = new ProxyResult();

		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiConfiguration config;
		int currentId = getCurrentNetworkId(wifi);

		if(currentId == -1)
		{
			result.message = "No current config";
			return result;
		}

		config = null;
		for (WifiConfiguration conf : wifi.getConfiguredNetworks())
		{
			if (conf.networkId == currentId)
			{
				config = conf;
				break;
			}
		}

		// can't find current config
		if (config == null)
		{
			result.message = "No current config";
			return result;
		}

		// already set
		if (isProxyAlreadySet(config, host, port))
		{
			// The hook found the proxy already in place, so nothing is written and Wi-Fi is not
			// restarted.
			result.success = true;
			result.message = "Proxy already set: ";
			return result;
		}
		else
		{
			ProxyResult applyResult = applyProxy(config, host, port, exclusionList);
			// A failed apply returns its own result without saving; saving must precede the
			// reconnect.
			if (applyResult.success)
			{
				if (!saveWifiConfig(wifi, config))
				{
					applyResult.success = false;
					applyResult.message = "Can't save config";
					return applyResult;
				}

				if (!reconnectWifi(wifi))
				{
					applyResult.success = false;
					applyResult.message = "Can't reconnect";
					return applyResult;
				}
			}
			return applyResult;
		}
	}

	/**
	 * Subclass hooks that read the proxy from a config, compare it with host and port, and write
	 * host, port and exclusion list into the config in memory.
	 */
	public abstract ProxyResult readProxyFromConfig(WifiConfiguration config);

	public abstract boolean isProxyAlreadySet(WifiConfiguration config, String host, int port);

	public abstract ProxyResult applyProxy(WifiConfiguration config, String host, int port, String exclusionList);
}

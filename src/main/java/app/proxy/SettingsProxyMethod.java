/*
 * Implements enable, disable and status on top of three subclass hooks that read or write one
 * proxy setting string and name the settings table. Enabling writes host and port, and disabling
 * writes a null host with port 0. Status passes the raw stored string, possibly null, to succeed.
 */
package app.proxy;

import android.content.Context;

import org.slf4j.Logger;

import app.logging.LoggerProvider;

public abstract class SettingsProxyMethod extends ProxyMethod
{
	public final static Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(SettingsProxyMethod.class.getName());

	@Override
	public ProxyResult disableProxy(Context context)
	{
		logger.warn("disableProxy");

		ProxyResult result = new ProxyResult();
		result.success = writeProxySetting(context, null, 0);
		// Message reads e.g. 'Clear Global settings succeeded'; the success flag is the write
		// hook's own return value.
		result.message = new StringBuilder("Clear ").append(getSettingsName()).
				append(" settings ").append(result.success ? "succeeded" : "failed").toString();
		return result;
	}

	@Override
	public ProxyResult enableProxy(Context context, String proxyHost, int proxyPort, String excludeHosts)
	{
		logger.warn("enableProxy: host=" + proxyHost + " port=" + proxyPort + " exclude=" + excludeHosts);

		ProxyResult result = new ProxyResult();
		result.success = writeProxySetting(context, proxyHost, proxyPort);
		result.message = new StringBuilder("Write ").append(getSettingsName()).
				append(result.success ? " succeeded" : " failed").toString();
		return result;
	}

	@Override
	public ProxyResult getProxyStatus(Context context)
	{
		ProxyResult result = new ProxyResult();
		result.succeed(readProxySetting(context));
		return result;
	}

	public abstract String readProxySetting(Context context);
	public abstract boolean writeProxySetting(Context context, String host, int port);
	public abstract String getSettingsName();
}

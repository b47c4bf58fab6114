/*
 * Configures the proxy through this process's Java system properties, so only code in the same
 * process that reads them is affected. Enabling sets host, port and one fixed non-proxy host,
 * disabling clears all three, and status formats them back.
 */
package app.proxy;

import android.content.Context;

import org.slf4j.Logger;

import app.logging.LoggerProvider;

public class SystemProxyMethod extends ProxyMethod
{
	public final static Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(SystemProxyMethod.class.getName());

	@Override
	public ProxyResult disableProxy(Context context) {
		logger.warn("disableProxy");

		ProxyResult result = new ProxyResult();
		try
		{
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			System.clearProperty("http.nonProxyHosts");
			result.success = true;
			result.message = "Proxy set: ";
		}
		catch (java.lang.Exception ex)
		{
			result.message = ex.getMessage();
		}

		return result;
	}

	@Override
	public ProxyResult enableProxy(Context context, String proxyHost, int proxyPort, String excludeHosts) {
		logger.warn("enableProxy: host=" + proxyHost + " port=" + proxyPort + " exclude=" + excludeHosts);

		ProxyResult result = new ProxyResult();
		try
		{
			// setProperty throws for a null host, which is caught below. excludeHosts is only
			// echoed in the message; the non-proxy list is always the one fixed host.
			System.setProperty("http.proxyHost", proxyHost);
			System.setProperty("http.proxyPort", Integer.toString(proxyPort));
			System.setProperty("http.nonProxyHosts", "android.clients.google.com");
			result.succeed("Proxy set: " + proxyHost + ":" + proxyPort + "," + excludeHosts);
		}
		catch (java.lang.Exception ex)
		{
			result.message = ex.getMessage();
		}

		return result;
	}

	public ProxyResult getProxyStatus(Context context)
	{
		ProxyResult result = new ProxyResult();
		try
		{
			// Unset properties print as 'null', so a cleared state reads 'null:null,  null'.
			result.succeed(String.format("%s:%s,  %s",
					System.getProperty("http.proxyHost"),
					System.getProperty("http.proxyPort"),
					System.getProperty("http.nonProxyHosts")));
		}
		catch(java.lang.Exception ex)
		{
			result.message = ex.getMessage();
		}

		return result;
	}
}

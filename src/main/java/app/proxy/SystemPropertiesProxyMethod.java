/*
 * Writes http.proxyHost and http.proxyPort as Android system properties through a reflective call
 * to the static android.os.SystemProperties.set. Disabling and status change nothing and return a
 * result as constructed.
 */
package app.proxy;

import android.content.Context;

import java.lang.reflect.Method;

import org.slf4j.Logger;

import app.logging.LoggerProvider;

public class SystemPropertiesProxyMethod extends ProxyMethod {
	public final static Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(SystemPropertiesProxyMethod.class.getName());

	@Override
	public ProxyResult disableProxy(Context context) {
		logger.warn("disableProxy");

		ProxyResult result = new ProxyResult();
		return result;
	}

	@Override
	public ProxyResult enableProxy(Context context, String proxyHost, int proxyPort, String excludeHosts) {
		logger.warn("enableProxy: host=" + proxyHost + " port=" + proxyPort + " exclude=" + excludeHosts);

		ProxyResult result = new ProxyResult();
		// Any failure, including a missing class or method, a rejected write or a null host, ends
		// up as the message. The host is written before the port, so a failed port write can leave
		// the host set.
		try {
			setSystemProperty("http.proxyHost", proxyHost);
			setSystemProperty("http.proxyPort", Integer.toString(proxyPort));
			result.success = true;
			result.message = "Proxy set: ";
		}
		catch(java.lang.Exception ex) {
			result.message = ex.getMessage();
		}

		return result;
	}
	
	public ProxyResult getProxyStatus(Context context)
	{
		ProxyResult result = new ProxyResult();
		return result;
	}
	
	public void setSystemProperty(String name, String value) throws java.lang.Exception {
		Class spc = Class.forName("android.os.SystemProperties");
		Method m =  spc.getMethod("set", new Class[]{String.class, String.class});
		m.invoke(spc, new String(name), new String(value));
	}
}

/*
 * Same scheme as the global variant but on the secure HTTP proxy setting: 'host:port' when a host
 * is given, an empty string for a null host.
 */
package app.proxy;

import android.content.Context;
import android.provider.Settings;

public class SecureSettingsProxyMethod extends SettingsProxyMethod
{
	@Override
	public String readProxySetting(Context context)
	{
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.HTTP_PROXY);
	}

	@Override
	public boolean writeProxySetting(Context context, String host, int port)
	{
		String value = host != null ? host + ':' + port : "";
		return Settings.Secure.putString(context.getContentResolver(), Settings.Secure.HTTP_PROXY, value);
	}

	@Override
	public String getSettingsName()
	{
		return "Secure";
	}
}

package app.proxy;

import android.annotation.TargetApi;
import android.content.Context;
import android.provider.Settings;

@TargetApi(17)
public class GlobalSettingsProxyMethod extends SettingsProxyMethod
{
	@Override
	public String readProxySetting(Context context)
	{
		// Returns the global HTTP proxy value, normally "host:port", or null when unset.
		return Settings.Global.getString(context.getContentResolver(), Settings.Global.HTTP_PROXY);
	}

	@Override
	public boolean writeProxySetting(Context context, String host, int port)
	{
		String value = host != null ? host + ':' + port : "";
		return Settings.Global.putString(context.getContentResolver(), Settings.Global.HTTP_PROXY, value);
	}

	@Override
	public String getSettingsName()
	{
		return "Global";
	}
}

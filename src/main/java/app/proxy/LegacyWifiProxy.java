/*
 * Reads and changes the proxy stored on a WifiConfiguration object through its public fields
 * proxyEnabled, proxyHost, proxyPort, proxyExceptions and isProxyUpdated, each looked up with
 * getField on every call. applyProxy stores the host wrapped in double quotes and
 * isProxyAlreadySet compares against that quoted form, so the two must change together. Only the
 * passed object is modified. Failures, such as a missing field, end up in ProxyResult.message or
 * in the log.
 */
package app.proxy;

import android.net.wifi.WifiConfiguration;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Wifi proxy configuration through the proxyEnabled, proxyHost and proxyPort fields
 * @see LinkPropertiesWifiProxy
 */
public class LegacyWifiProxy extends WifiProxyMethod {

    @Override
    public ProxyResult readProxyFromConfig(WifiConfiguration config) {
        ProxyResult result = new ProxyResult();
        try {
            Field f1 = config.getClass().getField("proxyEnabled");
            f1.setAccessible(true);
            Boolean proxyEnabled = (Boolean)f1.get(config);
            Field f2 = config.getClass().getField("proxyHost");
            f2.setAccessible(true);
            String proxyHost = (String)f2.get(config);
            Field f3 = config.getClass().getField("proxyPort");
            f3.setAccessible(true);
            Integer proxyPort = (Integer)f3.get(config);
            if (proxyEnabled)
                result.succeed("Proxy set: " + proxyHost + ":" + proxyPort);
            else {
                result.success = true;
                result.message = "Proxy not set";
            }
        }
        catch(Exception e) {
            result.message = e.getMessage();
        }
        return result;
    }

    @Override
    public boolean isProxyAlreadySet(WifiConfiguration config, String host, int port) {
        boolean isSet = false;
        try {
            boolean currentlyEnabled = config.getClass().getField("proxyEnabled").getBoolean(config);
            if (currentlyEnabled) {
                if (host == null)
                    return false;
                String currentHost = (String)config.getClass().getField("proxyHost").get(config);
                int currentPort = (int)config.getClass().getField("proxyPort").getInt(config);
                if (currentHost != null && currentHost.equals("\"" + host + "\"") && port == currentPort)
                    isSet = true;
            } else if (host == null)
                isSet = true;
        }
        catch(Exception e) {
            Log.e("ProxyMethod",e.getMessage());
        }
        return isSet;
    }

    /**
     * @return result of applying the proxy to the configuration
     */
    @Override
    public ProxyResult applyProxy(WifiConfiguration config, String proxyAddress, int proxyPort, String proxyExclude) {
        ProxyResult result = new ProxyResult();
        try {
            // A null address disables the proxy by clearing proxyEnabled only; host and port keep
            // their previous values.
            if(proxyAddress != null) {
                Field iProxyEnabled = config.getClass().getField("proxyEnabled");
                iProxyEnabled.setAccessible(true);
                iProxyEnabled.set(config,true);

                Field iProxyHost =  config.getClass().getField("proxyHost");
                iProxyHost.setAccessible(true);
                iProxyHost.set(config,'"' + proxyAddress + '"');

                Field iProxyPort = config.getClass().getField("proxyPort");
                iProxyPort.setAccessible(true);
                iProxyPort.set(config,proxyPort);

                Field iProxyExclude = config.getClass().getField("proxyExceptions");
                iProxyExclude.setAccessible(true);
                iProxyExclude.set(config,"");

                result.succeed("Proxy set: " + config.SSID + " " + proxyAddress + " " + proxyPort);
            }
            else {
                Field iProxyEnabled = config.getClass().getField("proxyEnabled");
                iProxyEnabled.setAccessible(true);
                iProxyEnabled.set(config,false);

                result.succeed("Proxy set: " + config.SSID);
            }

            // isProxyUpdated is written last. If an earlier field lookup throws, the fields
            // already written stay changed while this flag is left as it was.
            Field ipu = config.getClass().getField("isProxyUpdated");
            ipu.setAccessible(true);
            ipu.set(config, true);
        }
        catch(Exception e) {
            result.message = e.getMessage();
        }
        return result;
    }


}

/*
 * Handles configurations that keep the proxy in a proxySettings enum field plus an HTTP proxy
 * object reached through linkProperties and its private mHttpProxy field; that object's mHost,
 * mPort and mExclusionList are read and written directly. Enum constants are obtained with
 * Enum.valueOf on the field's declared type, so only the constant names NONE and STATIC are relied
 * on. Unlike the parent, hosts are stored and compared without added quotes. Exceptions are caught
 * and reported in the result or the log.
 */
package app.proxy;

import android.net.wifi.WifiConfiguration;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Wifi proxy configuration through the proxySettings and linkProperties fields
 */
public class LinkPropertiesWifiProxy extends LegacyWifiProxy {

    @Override
    public ProxyResult readProxyFromConfig(WifiConfiguration config) {
        ProxyResult result = new ProxyResult();
        try {
            Field iProxySettings = config.getClass().getField("proxySettings");
            // Enum constants are singletons, so == is enough. Unlike the parent, success stays
            // false when no proxy is configured, both here and when mHttpProxy is null.
            if (iProxySettings.get(config) == Enum.valueOf((Class<Enum>) iProxySettings.getType(), "NONE")) {
                result.message = "Proxy not set";
            }
            else {
                Object linkProperties = config.getClass().getField("linkProperties").get(config);
                // getDeclaredFields lists only the fields declared by that exact class, private
                // ones included, hence the setAccessible call before each read.
                Field iProxy = findField(linkProperties.getClass().getDeclaredFields(), "mHttpProxy");
                iProxy.setAccessible(true);
                Object proxyInfo = iProxy.get(linkProperties);
                if (proxyInfo == null)
                    result.message = "Proxy not set";
                else {
                    Field[] fields = proxyInfo.getClass().getDeclaredFields();
                    Field iHost = findField(fields, "mHost");
                    iHost.setAccessible(true);
                    String proxyHost = (String)iHost.get(proxyInfo);
                    Field iPort = findField(fields,"mPort");
                    iPort.setAccessible(true);
                    Integer proxyPort = (Integer)iPort.get(proxyInfo);
                    Field iExclusionList = findField(fields,"mExclusionList");
                    iExclusionList.setAccessible(true);
                    String exceptionList = (String)iExclusionList.get(proxyInfo);
                    result.succeed("Proxy set: " + proxyHost + ":" + proxyPort + "," + exceptionList);
                }
            }
        }
        catch(Exception e) {
            result.message = e.getMessage();
        }
        return result;
    }

    @Override
    public boolean isProxyAlreadySet(WifiConfiguration config, String host, int port) {
        try {
            Field iProxySettings = config.getClass().getField("proxySettings");
            Object proxySetting = iProxySettings.get(config);
            // NONE matches only a request with a null host; any setting other than NONE or STATIC
            // falls through to false.
            if (proxySetting == Enum.valueOf((Class<Enum>) iProxySettings.getType(), "NONE"))
                return host == null;
            else if (proxySetting == Enum.valueOf((Class<Enum>) iProxySettings.getType(), "STATIC")) {
                Object linkProperties = config.getClass().getField("linkProperties").get(config);
                Field iProxy = findField(linkProperties.getClass().getDeclaredFields(),"mHttpProxy");
                iProxy.setAccessible(true);
                Object proxyInfo = iProxy.get(linkProperties);
                if (proxyInfo == null) return host == null;
                Field[] fields = proxyInfo.getClass().getDeclaredFields();
                Field iHost = findField(fields,"mHost");
                iHost.setAccessible(true);
                String proxyHost = (String)iHost.get(proxyInfo);
                Field iPort = findField(fields,"mPort");
                iPort.setAccessible(true);
                Integer proxyPort = (Integer)iPort.get(proxyInfo);
                return (proxyHost!=null
                        && proxyHost.equals(host)
                        && proxyPort == port);
            }
        }
        catch(Exception e) {
            Log.e("ProxyMethod",e.getMessage());
        }
        return false;
    }

    @Override
    public ProxyResult applyProxy(WifiConfiguration config, String proxyAddress, int proxyPort, String proxyExclude) {
        ProxyResult result = new ProxyResult();
        try {
            Field iProxySettings = config.getClass().getField("proxySettings");
            // A null address sets proxySettings to NONE, or leaves it alone when it is already
            // NONE; both cases report success, with different messages.
            if (proxyAddress == null) {
                if (Enum.valueOf((Class<Enum>) iProxySettings.getType(), "NONE").equals(iProxySettings.get(config))) {
                    result.success = true;
                    result.message = "Proxy not set";
                }
                else {
                    iProxySettings.set(config,Enum.valueOf((Class<Enum>) iProxySettings.getType(), "NONE"));
                    result.success = true;
                    result.message = "Proxy set: ";
                }
            }
            else {
                // STATIC is written before linkProperties is touched. If a later step throws, the
                // config stays STATIC with whatever proxy object it already had.
                iProxySettings.set(config, Enum.valueOf((Class<Enum>) iProxySettings.getType(), "STATIC"));
                Object linkProperties = config.getClass().getField("linkProperties").get(config);
                Field iProxy = findField(linkProperties.getClass().getDeclaredFields(),"mHttpProxy");
                iProxy.setAccessible(true);
                Object proxyInfo = iProxy.get(linkProperties);
                // With no existing proxy object, one is built through the field type's public
                // (String, int, String) constructor and read back. The fields below are then set
                // anyway, so proxyExclude replaces the empty list given to the constructor.
                if (proxyInfo == null) {
                    iProxy.set(linkProperties,iProxy.getType().getConstructor( new Class[] {String.class,int.class,String.class})
                            .newInstance(proxyAddress,proxyPort,""));
                    proxyInfo = iProxy.get(linkProperties);
                }
                if (proxyInfo != null) {
                    Field iHost = findField(proxyInfo.getClass().getDeclaredFields(),"mHost");
                    iHost.setAccessible(true);
                    iHost.set(proxyInfo,proxyAddress);
                    Field iPort = findField(proxyInfo.getClass().getDeclaredFields(),"mPort");
                    iPort.setAccessible(true);
                    iPort.set(proxyInfo,proxyPort);
                    Field iExclusionList = findField(proxyInfo.getClass().getDeclaredFields(),"mExclusionList");
                    iExclusionList.setAccessible(true);
                    iExclusionList.set(proxyInfo,proxyExclude);
                    result.succeed(String.format("Proxy set: %s, %s:%d, %s", config.SSID, proxyAddress, proxyPort, proxyExclude));
                }
            }
        }
        catch(Exception e) {
            result.message = e.getMessage();
        }
        return result;
    }

}

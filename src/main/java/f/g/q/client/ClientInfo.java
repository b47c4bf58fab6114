/*
 * Describes the host application to the rest of the code. It covers identity and tokens, device
 * and version data, component classes and the tunnel type. It also carries timeouts, sizes,
 * polling and retry settings, and an error-reporting hook. BaseClientInfo and AndroidClientInfo
 * fill in part of it, and getInterfaceAddresses only returns what setInterfaceAddresses stored
 * earlier.
 */
package f.g.q.client;

import app.prefs.ConnectionAddresses;
import app.cache.error.WrappedException;
import app.device.marker.Marker;
import app.di.ProxyController;

public interface ClientInfo {
    String getClientId();
    String getUserToken() throws WrappedException;
    String getDeviceName()
            throws WrappedException;
    String getAppVersion();
    String getOsVersion();
    String getClientVersionOverride() throws WrappedException;
    String getDeviceModel();
    ConnectionAddresses getInterfaceAddresses() throws WrappedException;
    void setInterfaceAddresses(ConnectionAddresses interfaceAddresses);
    String getSdkName();
    Class<?> getProviderClass();
    Class<?> getActivityClass();
    Class<?> getEventClass();
    Class<?> getReceiverClass();
    Class<?> getServiceClass();
    Class<?> getJobClass();
    Class<?> getBroadcastClass();
    TunnelType getTunnelType();
    int getTimeoutMillis(boolean forData);
    int getConnectTimeout();
    int getReadTimeout();
    String getApiKey() throws WrappedException;
    int getMaxSize();
    int getBatchSize();
    Marker getStore();
    void start();
    int getPollInterval();
    int getRetryCount();
    int getPriority();
    boolean isEnabled();
    boolean isAllowedOn(ProxyController controller);
    boolean isDebug();
    String getExtraInfo();
    void reportError(Exception e);
}

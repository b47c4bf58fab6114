package app.cache.usage;

import com.velledex.agent.messaging.model.ConnectionType;

import app.prefs.ServiceState2;

/**
 * Told of changes to the protection settings and network state that the agent applies.
 */
public interface AgentSettingsListener {
    void setAutoUpload(boolean enabled);
    void setCollectLogs(boolean enabled);
    void setLoggingEnabled(boolean enabled);
    void reset2();
    void setServerUrl(String url);
    void setSecureMode(boolean enabled);
    void setCompressionEnabled(boolean enabled);
    void refresh();
    void setNotifyOnFailure(boolean enabled);
    void setRetryCount(int count);
    void setOfflineMode(boolean enabled);
    /**
     * Same name and parameter as the method NetworkRedirectListener calls for each state posted on
     * the bus.
     */
    void onNetworkTrafficRedirectingStateChange(ServiceState2 state);
    void setWifiOnly(boolean enabled);
    void setBackgroundSync(boolean enabled);
    void setConnectionType(ConnectionType connectionType);
    void setDebugMode(boolean enabled);
    void setVpnRevoked(boolean revoked);
}

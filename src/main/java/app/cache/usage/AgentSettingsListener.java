package app.cache.usage;

import com.velledex.agent.messaging.model.ConnectionType;

import app.prefs.ServiceState2;

/**
 * Told of changes to the protection settings and network state that the agent applies.
 */
public interface AgentSettingsListener {
    void setOnNet(boolean isOnNet);
    void setProtected(boolean isProtected);
    void setSuspended(boolean isSuspended);
    void recheckProtection();
    void setProtectedNetworkId(String protectedNetworkId);
    void setOtherVpnEnabled(boolean otherVpnEnabled);
    void setOffNet(boolean isOffNet);
    void refresh();
    void setProviderGood(boolean isProviderGood);
    void setRetryCount(int count);
    void setCaptiveNetwork(boolean isCaptiveNetwork);
    void onNetworkTrafficRedirectingStateChange(ServiceState2 state);
    void setRegistered(boolean isRegistered);
    void setUserDisabled(boolean isUserDisabled);
    void setConnectionType(ConnectionType connectionType);
    void setHotspotActive(boolean hotspotActive);
    void setVpnRevoked(boolean revoked);
}

package f.g.setup;

import com.velledex.agent.messaging.model.ConnectionType;

import app.cache.usage.AgentSettingsListener;
import app.prefs.ServiceState2;

/**
 * Read side of the protection status (implemented by app.dns.ProtectionStatus): what the
 * reports, the DNS manager and the status screens ask about the current protection.
 */
public interface ProtectionStatusSource {
    boolean isRegistered();

    boolean isOffNet();

    boolean isOnNet();

    boolean isProtected();

    boolean isProviderGood();

    boolean isUserDisabled();

    boolean isVpnProfileRevoked();

    boolean isInitializing();

    boolean isSuspended();

    boolean isCaptiveNetwork();

    boolean isOtherVpnEnabled();

    boolean isHotspotActive();

    /** Whether the protection needs the service kept in the foreground. */
    boolean isForegroundRequired();

    ServiceState2 getRedirectingState();

    ConnectionType getConnectionType();

    String getProtectedNetworkId();

    /**
     * The listener is told of protection status changes until it is unregistered.
     */
    void registerProtectionStatusChangeListener(AgentSettingsListener listener);

    /**
     * Pass the same instance that was registered.
     */
    void unregisterProtectionStatusChangeListener(AgentSettingsListener listener);
}

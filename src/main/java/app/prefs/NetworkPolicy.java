package app.prefs;

import app.net.callbacks.HttpRequest;
import com.velledex.agent.messaging.model.ConnectionType;

/**
 * Device network policy management
 */
public interface NetworkPolicy {

    /**
     * @return True if the device is considered to be in the configured state by
     *         this policy.
     */
    abstract boolean isActive();

    /**
     * @param connectionType
     *            The connection type to check
     * @return True if allowed on the connection type.
     */
    abstract boolean isAllowedOn(ConnectionType connectionType);

    /**
     * @return The policy-specific name.
     */
    abstract String getName();

    /**
     * Called to add a rule to the policy.
     * 
     * @return True if successful.
     */
    abstract boolean addRule(Integer uid, String appName, HttpRequest features);

    /**
     * Called to remove a rule from the policy.
     * 
     * @return True if successful.
     */
    abstract boolean removeRule(Integer uid, String appName, HttpRequest features);

    /**
     * Both flags, like isMetered, are implementation-defined views of the current network state.
     */
    abstract boolean isWifiOnly();

    abstract boolean isRoaming();

    /**
     * Enables or disables the policy.
     */
    abstract void setEnabled(boolean enabled);

    /**
     * @return {@code true} if the policy is enabled, {@code false} otherwise.
     */
    abstract boolean isEnabled();

    /**
     * @param info
     *            The changed network connection configuration
     * @return True if the policy was successfully applied.
     */
    abstract boolean apply(ConnectionTypeInfo info);

    /**
     * Reports whether the current connection is considered metered by this policy.
     */
    abstract boolean isMetered();

}

package app.cache.forwarding;

import com.velledex.agent.messaging.model.ConnectionType;

/**
 * Allow clients to query connection type
 */
public interface ConnectionTypeProvider {
    /**
     * Type of the current network connection.
     */
    ConnectionType getConnectionType();
}

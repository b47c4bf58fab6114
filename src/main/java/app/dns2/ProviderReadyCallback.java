/*
 * Receives the list of explicit DNS servers once the provider is ready. It applies the list
 * through the DnsManager singleton to each connection type the controller supports, cellular and
 * WiFi, so both get the same list when both are supported.
 */
package app.dns2;

import com.velledex.agent.messaging.model.ConnectionType;

import app.cache.forwarding.ConnectionController;
import app.prefs.ResultCallback;

import java.util.List;

public class ProviderReadyCallback implements ResultCallback {
    public final ConnectionController network;

    public ProviderReadyCallback(ConnectionController network) {
        this.network = network;
    }

    @Override
    public void callback(Object result) {
        // The result is expected to be a List; anything else fails the cast.
        List explicitDns = (List)result;
        DnsManager.log.debug("Provider ready: dns={} cell={} wifi={}",
                explicitDns, network.isSupported(ConnectionType.CELLULAR), network.isSupported(ConnectionType.WIFI));
        if (network.isSupported(ConnectionType.CELLULAR)) {
            DnsManager.instance.updateExplicitDns(ConnectionType.CELLULAR, explicitDns);
        }
        if (network.isSupported(ConnectionType.WIFI)) {
            DnsManager.instance.updateExplicitDns(ConnectionType.WIFI, explicitDns);
        }
    }
}

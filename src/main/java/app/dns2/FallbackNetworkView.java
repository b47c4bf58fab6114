/*
 * Exposes the manager's explicit IPv4 handler and address tables, returning the manager's own
 * arrays rather than copies.
 */
package app.dns2;

import java.net.InetAddress;

public class FallbackNetworkView implements DnsManager.HandlerAddresses {
    public final DnsManager manager;

    public FallbackNetworkView(DnsManager manager) {
        this.manager = manager;
    }


    @Override
    public DohHandler[][] getHandlers() {
        return manager.explicitHandlers4;
    }

    @Override
    public InetAddress[][] getAddresses() {
        return manager.explicitIpv4;
    }
}

/*
 * Exposes the manager's explicit IPv6 handler and address tables, returning the manager's own
 * arrays rather than copies.
 */
package app.dns2;

import java.net.InetAddress;

public class PrimaryNetworkView implements DnsManager.HandlerAddresses {
    public final DnsManager manager;

    public PrimaryNetworkView(DnsManager manager) {
        this.manager = manager;
    }


    @Override
    public DohHandler[][] getHandlers() {
        return manager.explicitHandlers6;
    }

    @Override
    public InetAddress[][] getAddresses() {
        return manager.explicitIpv6;
    }
}

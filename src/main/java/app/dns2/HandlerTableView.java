/*
 * Exposes DnsManager's explicit IPv6 handler and address tables through HandlerAddresses,
 * returning the owner's arrays directly rather than copies.
 */
package app.dns2;

import java.net.InetAddress;

public class HandlerTableView implements DnsManager.HandlerAddresses {
	public final DnsManager owner;

	public HandlerTableView(DnsManager owner) {
		this.owner = owner;
	}

	@Override
	public DohHandler[][] getHandlers() {
		return this.owner.explicitHandlers6;
	}

	@Override
	public InetAddress[][] getAddresses() {
		return this.owner.explicitIpv6;
	}
}

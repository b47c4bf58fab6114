/*
 * Records whether IPv4 and IPv6 are present, fixed at construction, and whether each currently
 * works, which the setters may change.
 */
package app.dns2;

public class IpFamilyState {
	public boolean ipv4Ok;
	public boolean ipv6Ok;
	public final boolean ipv4;
	public final boolean ipv6;

	public IpFamilyState(boolean ipv4, boolean ipv6, boolean ipv4Ok, boolean ipv6Ok) {
		this.ipv4 = ipv4;
		this.ipv6 = ipv6;
		this.ipv4Ok = ipv4Ok;
		this.ipv6Ok = ipv6Ok;
	}

	/**
	 * True when this state has a working family that the other lacks. For example, IPv4-ok against
	 * an IPv6-only state gives true, and two IPv4-only states give false.
	 */
	public boolean isPreferredOver(IpFamilyState other) {
		return this.ipv4 && this.ipv4Ok && !other.ipv4 || this.ipv6 && this.ipv6Ok && !other.ipv6;
	}

	public void setIpv4Ok(boolean ipv4Ok) {
		this.ipv4Ok = ipv4Ok;
	}

	public void setIpv6Ok(boolean ipv6Ok) {
		this.ipv6Ok = ipv6Ok;
	}

	public boolean getIpv4Ok() {
		return this.ipv4Ok;
	}

	public boolean getIpv6Ok() {
		return this.ipv6Ok;
	}

	@Override
	public String toString() {
		return "[ipv4=" + this.ipv4 + " ipv6=" + this.ipv6 + "]";
	}
}

/*
 * Holds the optional IPv4 and IPv6 addresses of one connection of a fixed ConnectionType, with the
 * address fields set after construction. Equality, hashing and toString cover the type and both
 * addresses. They also include a constant false that toString labels isIpv6Disabled.
 */
package app.prefs;

import com.velledex.agent.messaging.model.ConnectionType;

import java.net.Inet6Address;
import java.net.InetAddress;

import app.logging.LoggerProvider;
import org.slf4j.Logger;

/**
 * Represents the IP addresses associated with a network connection
 */
public class ConnectionAddresses {

  public static final Logger LOGGER =
      LoggerProvider.INSTANCE.loggerFactory.getLogger(ConnectionAddresses.class.getSimpleName());

  /**
   * Null means no address of that family; hasIpv4, hasIpv6 and hasAnyAddress test only for null.
   */
  public InetAddress ipv4Addr = null;
  public Inet6Address ipv6Addr = null;
  public final ConnectionType connectionType;

  public ConnectionAddresses(final ConnectionType connType) {

    this.connectionType = connType;
  }

  /**
   * Returns true if this network connection has an IPv4 address
   */
  public boolean hasIpv4() {

  	return this.ipv4Addr != null;
  }

  /**
   * Returns true if this network connection has an IPv6 address
   */
  public boolean hasIpv6() {
    boolean hasIpv6;

    hasIpv6 = this.ipv6Addr != null;

    return hasIpv6;
  }

  /**
   * Returns true if this network connection has any IP address
   */
  public boolean hasAnyAddress() {

  	return this.hasIpv4() || this.hasIpv6();
  }

  @Override
  public boolean equals(final Object otherObj) {
  	if (otherObj == null) {
  		return false;
		} else if (otherObj == this) {
			return true;
		} else if (otherObj.getClass() != ConnectionAddresses.class) {
			return false;
		}

  	final ConnectionAddresses otherAddrs = (ConnectionAddresses) otherObj;

  	final app.util.EqualsBuilder eq = new app.util.EqualsBuilder();
  	eq.append(this.connectionType, otherAddrs.connectionType);
  	eq.append(this.ipv4Addr, otherAddrs.ipv4Addr);
  	eq.append(this.ipv6Addr, otherAddrs.ipv6Addr);
  	eq.append(false, false);

  	return eq.isEqual;
  }

  @Override
  public int hashCode() {

  	// HashBuilder gets seed 17 and multiplier 37. Equal objects append the same fields in the same
  	// order as equals, so their hashes match.
  	final app.util.HashBuilder hasher = new app.util.HashBuilder(17, 37);
  	hasher.append(this.connectionType);
  	hasher.append(this.ipv4Addr);
  	hasher.append(this.ipv6Addr);
  	hasher.append(false);

  	return hasher.total;
  }

  @Override
  public String toString() {

    return "connType=" + this.connectionType + " ipv4Addr=" + this.ipv4Addr
      + " ipv6Addr=" + this.ipv6Addr + " isIpv6Disabled=" + false;
  }
}

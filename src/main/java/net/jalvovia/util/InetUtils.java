package net.jalvovia.util;

import app.cache.error.SilentException;
import app.cache.error.WrappedException;
import app.logging.LoggerProvider;
import app.prefs.Diagnostics;
import app.prefs.ResultCallback;
import inet.Subnet;
import inet.validator.InetAddressValidator;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.xbill.DNS.DNSInput;
import org.xbill.DNS.Message;
import org.xbill.DNS.Record;

public class InetUtils {

	public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(InetUtils.class.getSimpleName());
	public static InetAddress broadcastAddress;
	static {
		try {
			// A literal address causes no lookup, so the exception is not expected and the field
			// stays null only if it is thrown.
			broadcastAddress = Inet4Address.getByName("255.255.255.255");
		} catch (UnknownHostException e) {
			// Never should happen
		}
	}

	/**
	 * Normalize an address with optional /prefix suffix. IPv6 prefixes must be a
	 * multiple of 16.
	 */
	public static String normalizeCidr(final String host) throws UnknownHostException {
		final String[] sp = host.split("/");
		final String address = sp[0];
		final int cidr;
		// With no "/prefix" the prefix is 0, so an IPv4 host yields a /0 network and an IPv6 host
		// yields all-zero groups.
		if (sp.length < 2) {
			cidr = 0;
		} else {
			cidr = Integer.parseInt(sp[1]);
		}

		final InetAddress a = InetAddress.getByName(address);
		if (a instanceof Inet4Address) {
			final Inet4Address service = (Inet4Address) a;

			final String address2 = service.getHostAddress();
			// The shift is done on a long so a count of 32 is honoured. For /24 this gives 0xffffff00,
			// so 255.255.255.0. For /0 the shift is 32, which gives an empty mask.
			final int subnetIntAddr2 = (int) (0xffffffffL << (32 - cidr));
			byte[] netAddrBytes2 = new byte[4];
			netAddrBytes2[0] = (byte) ((subnetIntAddr2 >>> 24));
			netAddrBytes2[1] = (byte) ((subnetIntAddr2 >> 16) & 0xff);
			netAddrBytes2[2] = (byte) ((subnetIntAddr2 >> 8) & 0xff);
			netAddrBytes2[3] = (byte) (subnetIntAddr2 & 0xff);

			final String subnet2 = InetAddress.getByAddress(netAddrBytes2).getHostAddress();
			final Subnet cidrEntry = new Subnet(address2, subnet2);
			final int prefix = Subnet.prefixLength(cidrEntry, cidrEntry.netmask);
			return Subnet.toCidrNotation(cidrEntry, prefix);
		} else {
			final Inet6Address service = (Inet6Address) a;
			final byte[] addressInt = service.getAddress();
			if (addressInt != null && addressInt.length == 16) {
				// Take every 4x 4 bit hex and insert into string
				final StringBuffer sb = new StringBuffer(40);
				// Each group is formed from two bytes without zero compression, so every address
				// gives exactly 8 groups.
				for (int i = 0; i < 16; i += 2) {
					int part = (addressInt[i] & 0xff) << 8 | (addressInt[i + 1] & 0xff);
					if (i > 0) {
						sb.append(':');
					}
					sb.append(Integer.toHexString(part));
				}
				final String[] h = sb.toString().split(":");
				if (h.length != 8) {
					throw new UnknownHostException("Unsupported address: " + service);
				}
				// Only whole 16-bit groups can be kept; for example /48 keeps 3 groups and zeroes
				// the other 5.
				if (cidr % 16 !=  0) {
					throw new UnknownHostException("Unsupported CIDR " + cidr);
				}

				// Keep groups covered by the prefix and zero the rest
				final StringBuilder sb2 = new StringBuilder();
				int i;
				for (i = 0; i < h.length; i++) {
					if (cidr / 16 > i) {
						sb2.append(h[i]);
					} else {
						sb2.append('0');
					}
					sb2.append(':');
				}
				// Each group is followed by ':' in the loop, so the trailing one is removed.
				if (sb2.toString().endsWith(":")) {
					sb2.deleteCharAt(sb2.toString().length() -1);
				}
				return sb2.toString();
			} else {
				throw new UnknownHostException("Invalid address given: " + Arrays.toString(addressInt));
			}
		}
	}

	/**
	 * The host name as a server name indication carries it: lower case, without a trailing dot.
	 */
	public static String normalizeHost(final String host) {
		String name = host.toLowerCase(java.util.Locale.ROOT);
		return name.endsWith(".") ? name.substring(0, name.length() - 1) : name;
	}

	/**
	 * Strip embedded port if any.
	 *
	 * @param hostPort host name with embedded port (maybe)
	 * @return host name without embedded port
	 */
	public static String stripPort(final String hostPort) {
		// Only in debug builds, checks that the input is not a bare IPv6 literal, whose colons
		// would be cut at the first one.
		Diagnostics.assertTrue(!Diagnostics.debugEnabled
			|| !InetAddressValidator.INSTANCE.isValidInet6Address(hostPort));
		final int index = hostPort.indexOf(':');
		if (index != -1) {
			return hostPort.substring(0, index);
		}
		return hostPort;
	}

	/**
	 * Parse port if any.
	 *
	 * @param strAddress host name with embedded port
	 * @return port
	 * @throws WrappedException if no port
	 */
	public static int parsePort(final String strAddress) throws WrappedException {
		final int index = strAddress.indexOf(':');
		// A trailing colon such as "host:" counts as having no port.
		if (index != -1 && index < strAddress.length() - 1) {
			final String port = strAddress.substring(index + 1);
			try {
				return Integer.parseInt(port);
			} catch (NumberFormatException e) {
				throw new WrappedException("Invalid port: " + port);
			}
		}
		throw new WrappedException("No port");
	}

	/**
	 * Parse host and port.
	 *
	 * @param host host, host:port or :port
	 * @return parsed object as follows: port only = Integer,
	 * hostname:port = InetSocketAddress, otherwise the given String
	 * @throws WrappedException if parsing fails
	 */
	public static Object parseHostPort(String host) throws WrappedException {
		try {
			// ":8080" gives an Integer, but "::1" has more than one colon, so it skips this
			// branch.
			if (host.startsWith(":") && host.lastIndexOf(':') == 0) {
				// - include port number only and any host
				return Integer.parseInt(host.substring(1));
			}

			// Several colons without brackets: returned as is without stripping a port.
			if (host.indexOf(':') < host.lastIndexOf(':') && !host.startsWith("[")) {
				return host;
			}

			// Let URI parse host and port.
			final URI uri = new URI("netrelay://" + host);
			if (uri.getPort() == -1) {
				return host;
			}
			return new InetSocketAddress(uri.getHost(), uri.getPort());
		} catch (Exception e) {
			throw new WrappedException("Host:port not found: " + host + " " + e.getMessage());
		}
	}

	public static Inet4Address getIpv4Address(final String host) throws UnknownHostException {
		// Uses the first IPv4 address in resolver order, which may do a DNS lookup.
		for (InetAddress a : InetAddress.getAllByName(host)) {
			if (a instanceof Inet4Address) {
				return (Inet4Address) a;
			}
		}
		throw new UnknownHostException("Unable to get IPv4 address for " + host);
	}

	public static Inet6Address getIpv6Address(final String host) throws UnknownHostException {
		for (InetAddress a : InetAddress.getAllByName(host)) {
			if (a instanceof Inet6Address) {
				return (Inet6Address) a;
			}
		}
		throw new UnknownHostException("Unable to get IPv6 address for " + host);
	}

	/**
	 * Parse a literal IP address of the given version.
	 *
	 * @param address literal IP address
	 * @param version expected IP version, UNKNOWN accepts both
	 * @return parsed address
	 * @throws SilentException if the address is not valid
	 */
	public static InetAddress parseIpAddress(final String address, final IpVersion version) throws SilentException {
		boolean valid;
		switch (version) {
			case IPv4:
				valid = InetAddressValidator.INSTANCE.isValidInet4Address(address);
				break;
			case IPv6:
				valid = InetAddressValidator.INSTANCE.isValidInet6Address(address);
				break;
			default:
				final InetAddressValidator validator = InetAddressValidator.INSTANCE;
				valid = validator.isValidInet4Address(address) || validator.isValidInet6Address(address);
				break;
		}
		if (valid) {
			try {
				// The validator accepts only literals, so this call parses the text and does not
				// look up a name.
				return InetAddress.getByName(address);
			} catch (UnknownHostException e) {
				// Falls through to the invalid address error
			}
		}
		Diagnostics.assertTrue(false);
		throw new SilentException("Invalid IP address: " + address);
	}

	/**
	 * Is the address routable? Any-local, link-local and loopback addresses and
	 * addresses matching the given lists are not.
	 *
	 * @param address possible remote address
	 * @return true if address is routable
	 */
	public static boolean isRoutable(InetAddress address, String[] blockedAddresses, String[] allowedPrefixes) {

		// These local scopes are refused before any list is checked.
		if (address.isAnyLocalAddress() || address.isLinkLocalAddress() || address.isLoopbackAddress()) {
			return false;
		}

		final String host = address.getHostAddress();
		boolean match = false;
		if (blockedAddresses != null) {
			for (String blockedAddress : blockedAddresses) {
				// Blocked entries must match the address text exactly, ignoring case, in the form
				// getHostAddress gives.
				if (blockedAddress.equalsIgnoreCase(host)) {
					match = true;
					break;
				}
			}
		}

		if (!match) {
			String host2 = address.getHostAddress();
			if (allowedPrefixes != null) {
				host2 = host2.toLowerCase(Locale.ENGLISH);
				for (String allowedPrefix : allowedPrefixes) {
					// A match on an allowed prefix also makes the address non-routable, just as a
					// blocked entry does.
					if (host2.startsWith(allowedPrefix.toLowerCase(Locale.ENGLISH))) {
						match = true;
						break;
					}
				}
			}
			if (!match) {
				return true;
			}
		}

		return false;
	}

	public static String[] parseDnsNames(ByteBuffer dnsBuffer, boolean[] onlyPtrResult) throws IOException {
		DNSInput dnsInput = new DNSInput(dnsBuffer.array());
		// Parsing starts at the buffer's position, not at 0, so the caller must position the
		// buffer at the message start.
		dnsInput.jump(dnsBuffer.position());
		Message message = new Message(dnsInput.readByteArray());
		final boolean onlyPtr = onlyPtrResult != null && onlyPtrResult.length > 0;
		if (onlyPtr) {
			onlyPtrResult[0] = true;
		}
		// Section 0 is the question section, so the names come from the questions, not from the
		// answers.
		final Record[] records = message.getSectionArray(0);
		if (records != null && records.length > 0) {
			final List<String> names = new ArrayList<>();
			for (Record record: records) {
				// Flag is cleared if any record is not a PTR record.
				if (onlyPtr && record.getType() != 12) {
					onlyPtrResult[0] = false;
				}
				names.add(record.getName().toString(true));
			}
			// Names of all records in the question section.
			return names.toArray(new String[0]);
		}
		// With no questions, the flag is reported as false.
		if (onlyPtr) {
			onlyPtrResult[0] = false;
		}
		return new String[0];
	}

	public static class TimedHost {
		public final String host;
		public final long expiresAt;

		public TimedHost(final String hostAddress, final long ttl) {
			this.host = hostAddress;
			// The ttl is in seconds. The check against -1 can only hold if a ttl makes the sum
			// come out to exactly -1; a ttl of -1 does not mean never-expiring.
			this.expiresAt = System.currentTimeMillis() + 1000 * ttl;
			try {
				// Construction fails fast on a name that cannot be resolved.
				InetAddress.getByName(host);
			} catch (UnknownHostException e) {
				throw new IllegalStateException("Invalid IP address");
			}
		}

		public boolean isExpired() {
			final long now = System.currentTimeMillis();
			return expiresAt != -1 && now > expiresAt;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null || TimedHost.class != obj.getClass()) {
				return false;
			}
			final TimedHost e2 = (TimedHost) obj;
			// Equality and the hash use only the host, so the same host with a different expiry is
			// a duplicate in sets.
			return host.equals(e2.host);
		}

		@Override
		public int hashCode() {
			return host.hashCode();
		}

		@Override
		public String toString() {
			return host + '/' + (expiresAt != -1 ? expiresAt-System.currentTimeMillis() : -1);
		}
	}

	public enum IpVersion {
		UNKNOWN,
		IPv4,
		IPv6;
	}

	/**
	 * Test connectivity by opening a socket to the given host and port on a new
	 * thread. The callback, if any, receives true if the connection failed with an
	 * IOException and false otherwise.
	 *
	 * @param host host to connect to
	 * @param port port to connect to
	 * @param timeout connect and read timeout
	 * @param connectHooks hooks used when connecting
	 * @param callback result callback, may be null
	 */
	public static void checkConnectivity(final String host, final int port, final long timeout, final SocketConnector.ConnectHooks connectHooks, ResultCallback<Boolean> callback) {
		final Runnable runnable = new Runnable() {

			@Override
			public void run() {
				boolean noConnectivity = false;
				// The int cast cuts off timeouts above Integer.MAX_VALUE.
				try (Socket socket = SocketConnector.connect(host, port, false, (int)timeout, (int)timeout, connectHooks)) {
					logger.debug("ConnTest: Network has connectivity");
				} catch (IOException e) {
					logger.error("ConnTest: No connectivity", e);
					noConnectivity = true;
				} finally {
					if (callback != null) {
						// The callback runs on the worker thread, not on the caller's thread.
						callback.callback(noConnectivity);
					}
				}
			}
		};
		// Returns at once; the result is delivered only through the callback.
		new Thread(runnable).start();
	}
}

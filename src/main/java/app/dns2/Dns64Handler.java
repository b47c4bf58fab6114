/*
 * Implements DNS64 for IPv6-only networks. Discovery sends an AAAA query for ipv4only.arpa to each
 * configured nameserver, and each reply goes to a Dns64Listener. While networkPrefixes is
 * non-empty, onBeforeSendDns pairs a single non-A query with an extra A query for the same name,
 * and registers both in routeMap under the client's id. onBeforeHandleDns then matches answers
 * back by remote id and drops an address-less answer while its sibling is pending. It turns an
 * answer to the A query into AAAA records built from the prefixes. With no prefixes both hooks
 * pass packets through unchanged.
 */
package app.dns2;

import app.cache.ConnectionDetailsManager;
import app.net.dns.heartbeat.PendingQueries;
import app.cache.forwarding.ConnectionController;
import app.net.api.HttpConnection;
import net.jalvovia.util.DnsResolver;
import net.ixvevel.codec.IpHeaderParser;
import net.ixvevel.codec.UdpPacket;
import app.prefs.ConnectionAddresses;
import app.prefs.Diagnostics;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.cache.error.WrappedException;
import app.logging.LoggerProvider;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.DNSInput;
import org.xbill.DNS.Message;
import org.xbill.DNS.MoboResolver;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.Section;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class Dns64Handler implements Dns64Listener2 {
	public static final Inet4Address[] WKN_ADDRESSES;
	public static final InetSocketAddress SRC_ADDRESS;
	public static final InetSocketAddress DST_ADDRESS;
	public static final Logger LOG;

	static {
		try {
			WKN_ADDRESSES = new Inet4Address[] {
					(Inet4Address) InetAddress.getByName("192.0.0.170"),
					(Inet4Address) InetAddress.getByName("192.0.0.171") };
			// wrapQuery uses these two endpoints as the UDP source and destination of every query
			// it builds.
			SRC_ADDRESS = new InetSocketAddress(InetAddress.getByName("1.2.3.4"), 8080);
			DST_ADDRESS = new InetSocketAddress(InetAddress.getByName("5.6.7.8"), 53);
		} catch (UnknownHostException e) {
			throw new IllegalStateException(
					"Invalid address given " + e.getMessage());
		}
		LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(
				Dns64Handler.class.getSimpleName());
	}

	public final DnsResolver resolverSource;

	public final PreferencesApi featureFlags;

	public final Dns64RouteMap routeMap = 
			new Dns64RouteMap();

	/**
	 * Both DNS hooks read this set, and its monitor also serializes changes to discoveryState, so
	 * writes to either belong in a synchronized (networkPrefixes) block.
	 */
	public final Set<Inet6Address> networkPrefixes =
			new LinkedHashSet<>();

	public DiscoveryState discoveryState = DiscoveryState.UNKNOWN;

	public enum DiscoveryState {
		UNKNOWN,
		DISCOVERING,
		DISCOVERED
	}

	public final ConnectionController
			settings;

	public Dns64Handler(
			final ConnectionController settings,
			final DnsResolver resolverSource,
			final PreferencesApi featureFlags,
			final ConnectionDetailsManager connectionDetails) {
		this.settings = settings;
		this.resolverSource = resolverSource;
		this.featureFlags = featureFlags;
	}

	// Returns the address with its last 4 bytes (the embedded IPv4 address) cleared
	public static Inet6Address networkPrefixOf(
			Inet6Address aaaa, Inet4Address a)
			throws WrappedException, UnknownHostException {
		byte[] aaaaBytes = aaaa.getAddress();
		byte[] aBytes = a.getAddress();
		Diagnostics.assertTrue(aaaaBytes.length == 16 &&
				aBytes.length == 4);

		boolean hasPrefix = true;
		for (int i = 0; hasPrefix && i < 4; i++) {
			hasPrefix &= (aBytes[i] & 0xFF) ==
					(aaaaBytes[i + 16 - 4] & 0xFF);
		}
		if (!hasPrefix) {
			throw new WrappedException(aaaa + " does not have prefix for " + a);
		}

		byte[] bytes = aaaa.getAddress();
		byte[] out = new byte[bytes.length];
		Diagnostics.assertTrue(bytes.length == 16 && a.getAddress().length == 4);
		for (int i = 0; i < bytes.length - a.getAddress().length; i++) {
			out[i] = (byte) (bytes[i] & 0xFF);
		}
		return (Inet6Address) Inet6Address.getByAddress(out);
	}

	@Override
	public void onCreate(DnsHost monitor) {
		LOG.warn("DNS64: onCreate");
		this.startDiscovery(monitor);
	}

	@Override
	public ByteBuffer onBeforeHandleDns(
			int[] queryId, ByteBuffer response,
			HttpConnection c) {
		// No prefixes means DNS64 is inactive, so the response returns untouched and queryId keeps
		// its value.
		if (networkPrefixes.isEmpty()) {
			LOG.trace("DNS64: onBeforeHandleDns: send originalRequest" +
					" havePrefixes={}", !networkPrefixes.isEmpty());
			return response;
		}
		// queryId is an in-out slot: on entry it holds the remote id of the answer, and on a match
		// it is overwritten with the client's local id. Answers to queries that onBeforeSendDns
		// passed through unregistered, such as plain A queries, find no entry and fall through.
		PendingQueries.PendingQuery q =
				routeMap.lookup(queryId[0]);
		if (q != null) {
			// Removing the matched id first means hasPending below only sees the sibling query.
			routeMap.remove(queryId[0]);
			try {
				Message m = new Message(response.array());
				boolean foundResponse = false;
				for (Record r : m.getSectionArray(Section.ANSWER)) {
					if (r.getType() == Type.AAAA ||
							r.getType() == Type.A) {
						foundResponse = true;
						break;
					}
				}

				// An answer without any address is discarded (null) while the sibling is still
				// outstanding, so the sibling's answer can serve the client instead.
				if (!foundResponse && routeMap.hasPending(q.routeId)) {
					LOG.info("DNS64: lid={} rid={} dropping {}",
							q.routeId, q.queryId, m);
					return null;
				}
				// From here this answer wins: the sibling ids are retired, so a later answer to
				// them finds no entry and passes through.
				List<Integer> removedIds =
						routeMap.removeRemoteIds(q.routeId);
				LOG.debug("DNS64: dropping remoteIds {}", removedIds);

				// An answer to an A question is turned into synthesized AAAA records
				Record[] questions = m.getSectionArray(Section.QUESTION);
				Diagnostics.assertWithMessage(questions.length == 1, "Unexpected msg " + m.toString());
				if (questions[0].getType() == Type.A) {
					ByteBuffer b = synthesizeAaaa(m, response, c);
					PendingQueries.writeQueryId(b, q.routeId);
					queryId[0] = q.routeId;
					LOG.info("DNS64: lid={} rid={} returning synthesized {}",
							q.routeId, q.queryId, m);
					return b;
				} else {
					// Non-A answers keep their wire bytes, and only the two-byte DNS id at offset
					// 0 is rewritten to the local id.
					response.putShort(0, (short) q.routeId);
					queryId[0] = q.routeId;
					LOG.info("DNS64: lid={} rid={} returning original {}",
							q.routeId, q.queryId, m);
					return response;
				}
			} catch (IOException e) {
				LOG.warn("DNS64: unable to parse response {}", e.getMessage());
			}
		}
		LOG.debug("DNS64: passing through rid={}", queryId[0]);
		return response;
	}

	@Override
	public boolean isDiscovered() {
		synchronized (networkPrefixes) {
			return discoveryState == DiscoveryState.DISCOVERED;
		}
	}

	@Override
	public IpHeaderParser[] onBeforeSendDns(IpHeaderParser request) {
		if (networkPrefixes.isEmpty()) {
			LOG.trace("DNS64: onBeforeSendDns: send originalRequest" +
					" havePrefixes={}", !networkPrefixes.isEmpty());
			return new IpHeaderParser[]{request};
		}
		try {
			// Parsing starts at the position of the returned buffer and reads the rest of its
			// array as one DNS message.
			ByteBuffer packet = DnsManager.getWrappedUdpPayload(request);
			DNSInput input = new DNSInput(packet.array());
			input.jump(packet.position());
			Message m = new Message(input.readByteArray());
			int id = m.getHeader().getID();

			// Does it have A questions
			Record[] questions = m.getSectionArray(Section.QUESTION);
			boolean hasA = false;
			for (Record r : m.getSectionArray(Section.QUESTION)) {
				if (r.getType() == Type.A) {
					hasA = true;
					break;
				}
			}

			// A request with no questions, or one that already asks for A, is forwarded unchanged;
			// otherwise exactly one question is expected.
			if (!hasA &&
					questions.length > 0) {
				Diagnostics.assertWithMessage(questions.length == 1, "Unexpected DNS query: " + m.toString());
				IpHeaderParser wrappedQuery = wrapQuery(m);

				// Generate A query as well
				Message q = Message.newQuery(
						Record.newRecord(questions[0].getName(),
								Type.A, DClass.IN));
				// The A query takes the client's id too, so wrapQuery files both queries under one
				// local id and onBeforeHandleDns treats them as siblings.
				q.getHeader().setID(id);
				IpHeaderParser wrappedQuery2 = wrapQuery(q);
				return new IpHeaderParser[]{wrappedQuery2, wrappedQuery};
			} else {
				return new IpHeaderParser[]{request};
			}
		} catch (IOException e) {
			LOG.warn("DNS64: unable to parse request {}", e.getMessage());
		}
		return new IpHeaderParser[]{request};
	}

	@Override
	public void onConnectionChange(DnsHost monitor) {
		LOG.warn("DNS64: onConnectionChange");
		this.startDiscovery(monitor);
	}

	@Override
	public void onPreferenceChange(
			PrefKey key,
			DnsHost monitor) {
		// Either key can flip part of the condition in startDiscovery, so a change to either
		// reruns it, and other keys are ignored.
		if (PrefKey.DNS_USE_SAFE_DNS == key || PrefKey.DNS_EXPLICIT == key) {
			LOG.warn("DNS64: onPreferenceChange {}", key);
			this.startDiscovery(monitor);
		}
	}

	public final void startDiscovery(
			DnsHost monitor) {
		// The decision is taken under the networkPrefixes monitor, so two concurrent calls cannot
		// both set DISCOVERING. The network queries are sent only after the lock is released.
		boolean shouldStart = false;
		synchronized (networkPrefixes) {
			if (featureFlags.getBoolean(PrefKey.DNS64_SUPPORTED)
					&& discoveryState != DiscoveryState.DISCOVERING &&
					(featureFlags.getBoolean(PrefKey.DNS_USE_SAFE_DNS) ||
							featureFlags.getBoolean(PrefKey.DNS_EXPLICIT))) {
				ConnectionAddresses addr =
						monitor.getValidAddress(true);
				shouldStart = addr.hasIpv6() && !addr.hasIpv4();
				if (shouldStart) {
					discoveryState = DiscoveryState.DISCOVERING;
				}
			}
		}

		if (shouldStart) {
			Set<Inet6Address> candidatePrefixes = new LinkedHashSet<>();
			LOG.warn("DNS64: starting discovery");
			String[] dnsServerAddresses = resolverSource.getNameservers();
			// The counter starts at the nameserver count and, like candidatePrefixes, is shared by
			// every listener of this round.
			AtomicInteger counter = new AtomicInteger(dnsServerAddresses.length);
			for (String ipAddress : dnsServerAddresses) {
				try {
					Resolver r = MoboResolver.makeResolver(ipAddress,
									resolverSource.getSocketBinder(),
									new ExecutorWorkQueue(this), 10_000L);
					Message m = new Message();
					// Each resolver is asked for the AAAA records of ipv4only.arpa, and its reply
					// is handled asynchronously.
					m.addRecord(
							Record.newRecord(Name.fromString("ipv4only.arpa",
									Name.root), Type.AAAA, DClass.IN), Section.QUESTION);
					Object id = r.sendAsync(m,
							new Dns64Listener(
									this, ipAddress, candidatePrefixes,
									monitor, counter));
					LOG.debug("DNS64: enqueued id={}", id);
				} catch (UnknownHostException e) {
					Diagnostics.assertWithMessage(false, "Invalid DNS address " + e.getMessage());
					LOG.warn("DNS64: invalid DNS address {}", e.getMessage());
				} catch (TextParseException e) {
					Diagnostics.assertWithMessage(false, "Invalid WKN " + e.getMessage());
					LOG.warn("DNS64: invalid WKN {}", e.getMessage());
				}
			}
		} else {
			// The conditions are not met, so unless a round is in flight the state becomes
			// DISCOVERED with an empty prefix set, and both hooks pass traffic through.
			LOG.info("DNS64: clear networkPrefixes");
			synchronized (networkPrefixes) {
				if (discoveryState != DiscoveryState.DISCOVERING) {
					discoveryState = DiscoveryState.DISCOVERED;
					networkPrefixes.clear();
				}
			}
		}
	}

	public final IpHeaderParser wrapQuery(Message m) {
		// This call mutates m: its id becomes the fresh remote id from register, and the original
		// id is kept as the local route id.
		int id = m.getHeader().getID();
		PendingQueries.PendingQuery q =
				routeMap.register(id, null, null, false, null);
		m.getHeader().setID(q.queryId);
		byte[] messageBytes = m.toWire();
		// The new buffer holds udpPacket's buffer followed by the message bytes, and is flipped so
		// IpHeaderParser reads from the start.
		UdpPacket udpPacket = new UdpPacket(SRC_ADDRESS.getAddress(), DST_ADDRESS.getAddress());
		udpPacket.write(1, SRC_ADDRESS, DST_ADDRESS, ByteBuffer.wrap(messageBytes), false);

		ByteBuffer packet = ByteBuffer.allocate(udpPacket.buffer.limit() + messageBytes.length);
		packet.put(udpPacket.buffer);
		packet.put(messageBytes);
		packet.flip();
		LOG.debug("DNS64: lid={} rid={} {}", q.routeId, q.queryId, m);
		return new IpHeaderParser(packet);
	}

	/**
	 * Synthesis iterates a snapshot taken under the monitor, so it never holds the lock while
	 * building records.
	 */
	private Set<Inet6Address> copyPrefixes() {
		synchronized (networkPrefixes) {
			return new LinkedHashSet<>(networkPrefixes);
		}
	}

	public final ByteBuffer synthesizeAaaa(Message aaaaMessage, ByteBuffer response, HttpConnection c) {
		// Replace each A answer with AAAA records built from the network prefixes
		Message dnsReply = aaaaMessage;
		Record[] answers = dnsReply.getSectionArray(Section.ANSWER);
		dnsReply.removeAllRecords(Section.ANSWER);
		for (Record r : answers) {
			if (r instanceof ARecord) {
				ARecord a = (ARecord) r;
				Diagnostics.assertWithMessage(r instanceof ARecord, "Unexpected record " + r);
				byte[] aBytes = a.getAddress().getAddress();
				for (Inet6Address aaaa : copyPrefixes()) {
					byte[] aaaaBytes = aaaa.getAddress();
					for (int i = 0; i < 4; i++) {
						aaaaBytes[i + 16 - 4] = (byte) (aBytes[i] & 0xFF);
					}
					try {
						AAAARecord aaaaRecord = new AAAARecord(
								a.getName(), a.getDClass(), a.getTTL(),
								InetAddress.getByAddress(aaaaBytes));
						dnsReply.addRecord(aaaaRecord, Section.ANSWER);
						// When a connection is given, it receives the IPv4 and synthesized IPv6
						// text forms through setHeader.
						if (c != null) {
							c.setHeader(a.rdataToString(), aaaaRecord.rdataToString());
						}
					} catch (UnknownHostException e) {
						Diagnostics.assertWithMessage(false, "Error synthesizing address " + e.getMessage());
						LOG.error("DNS64: error synthesizing address {}", e.getMessage());
					}
				}
			} else if (!(r instanceof AAAARecord)) {
				// AAAA answers are dropped, everything else is kept
				dnsReply.addRecord(r, Section.ANSWER);
			}
		}
		// Fix question if needed
		Record[] questions = dnsReply.getSectionArray(Section.QUESTION);
		// The AAAA question is added before the old one is removed, which leaves a single
		// question.
		if (questions.length == 1 && questions[0].getType() != Type.AAAA) {
			dnsReply.addRecord(
					Record.newRecord(questions[0].getName(), Type.AAAA, DClass.IN), Section.QUESTION);
			dnsReply.removeRecord(questions[0], Section.QUESTION);
		}
		LOG.info("DNS64: returning synthesized {}", dnsReply);

		byte[] bytes = dnsReply.toWire();
		// The reply reuses the response buffer when it fits; otherwise a new buffer wraps the
		// serialized message.
		if (response.capacity() >= bytes.length) {
			response.clear();
			response.put(bytes);
			response.flip();
			return response;
		} else {
			return ByteBuffer.wrap(dnsReply.toWire());
		}
	}

}

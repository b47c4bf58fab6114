/*
 * Base for DNS-over-HTTPS handlers. It builds the HTTPS endpoint from the remote socket address
 * and the configured URI, and keeps request and error counters. It writes DNS answers back to the
 * client as UDP datagrams, using cached per-family IP headers that it hands to the DnsHost writer.
 * sendDatagram guards those shared headers with lock, while setErrorState and isHealthy use the
 * object's own monitor. setErrorState debounces error changes; once one is accepted, it drives the
 * listener's DnsManager, which may restart the VPN and disconnect or pause the DNS provider.
 */
package app.dns2;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.DnsProtocolConfig;

import app.cache.CompressionProxyState;
import app.cache.forwarding.ProxySession;
import app.logging.LoggerProvider;
import app.net.api.HttpConnection;
import app.net.callbacks.Headers;
import app.prefs.PrefKey;
import app.prefs.Diagnostics;
import app.prefs.PreferencesApi;
import net.ixvevel.codec.UdpPacket;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;

public abstract class AbstractDohHandler implements DohHandler {
	public final Logger logger;
	public final InetSocketAddress localAddress;
	public final ProxySession context;
	public long startTime;
	public int errorCount;
	public int requestCount;
	public boolean running;
	public boolean closing;
	public final URL serverUrl;
	public final DnsProtocolConfig dnsConfig;
	public HttpConnection resolver;
	public PreferencesApi timer;
	/**
	 * Guards the cached ipv4Header and ipv6Header during sendDatagram; it is a separate monitor
	 * from the synchronized(this) that protects errorState.
	 */
	public Object lock = new Object();
	/**
	 * Null until the first state change; isActive treats null as no error.
	 */
	public Boolean errorState;
	/**
	 * Time of the first error in the current run of errors, or 0 when none is pending;
	 * setErrorState sets it on a first error and resets it only when an error is cleared.
	 */
	public long errorStartTime = 0L;
	public final ConnectionType connectionType;
	public HandlerListener listener;
	public DnsHost writer;
	public DohHeaders headers;
	public final InetSocketAddress remoteAddress;
	/**
	 * Built lazily by getHeader on the first IPv4 send and reused for every later one; ipv6Header
	 * does the same for any non-IPv4 source.
	 */
	public UdpPacket ipv4Header;
	public UdpPacket ipv6Header;

	public AbstractDohHandler(InetSocketAddress localAddress, InetSocketAddress remoteAddress, ConnectionType connectionType, HandlerListener listener, DnsHost writer, CompressionProxyState dcpState, DnsProtocolConfig dnsConfig, HttpConnection resolver, PreferencesApi timer, ProxySession context) {
		this.logger = LoggerProvider.INSTANCE.getLogger(this.getClass().getSimpleName() + "-" + localAddress.getPort());
		this.connectionType = connectionType;
		String dohAgent = dcpState.getConnectionInfo(connectionType).name;
		this.listener = listener;
		this.writer = writer;
		this.localAddress = localAddress;
		this.remoteAddress = remoteAddress;
		this.dnsConfig = dnsConfig;
		this.resolver = resolver;
		this.timer = timer;
		this.context = context;

		try {
			String[] parts = remoteAddress.toString().split("/");
			Diagnostics.assertTrue(parts.length == 2);
			String host = parts[0].isEmpty() ? remoteAddress.getAddress().getHostAddress() : remoteAddress.getHostName();
			int port = remoteAddress.getPort();
			String uri = dnsConfig.getUri();
			this.serverUrl = new URL("https", host, port, uri);
		} catch (MalformedURLException e) {
			String msg = "Bad DoH URL/configuration: to=" + remoteAddress + " uri=" + dnsConfig.getUri();
			this.logger.error(msg, e);
			throw new IllegalStateException(msg, e);
		}
	}

	@Override
	public int nextRequestId() {
		// Pre-increment, so the first id is 1 and resetRequestCount starts the sequence over; the
		// counter is not atomic.
		return ++this.requestCount;
	}

	@Override
	public InetSocketAddress getLocalAddress() {
		return this.localAddress;
	}

	@Override
	public boolean isActive() {
		// A null errorState counts as no error, so a running handler stays active until
		// setErrorState actually commits an error.
		return this.running && !Boolean.TRUE.equals(this.errorState);
	}

	@Override
	public ConnectionType getConnectionType() {
		return this.connectionType;
	}

	/**
	 * Returns one shared header per IP family, chosen by the source address; the destination
	 * matters only when the header is first created. Callers must hold lock, because every send
	 * rewrites the same instance.
	 */
	public UdpPacket getHeader(InetAddress from, InetAddress to) {
		try {
			UdpPacket packet;
			if (from instanceof Inet4Address) {
				if (this.ipv4Header == null) {
					if (this.logger.isTraceEnabled()) {
						this.logger.trace("Creating IPv4 header for from=" + from + " to=" + to);
					}

					this.ipv4Header = new UdpPacket(from, to);
				}

				packet = this.ipv4Header;
			} else {
				if (this.ipv6Header == null) {
					if (this.logger.isTraceEnabled()) {
						this.logger.trace("Creating IPv6 header for from=" + from + " to=" + to);
					}

					this.ipv6Header = new UdpPacket(from, to);
				}

				packet = this.ipv6Header;
			}

			return packet;
		} catch (BufferOverflowException e) {
			this.logger.error("BufferOverflowException, from=" + from + " to=" + to, e);
			throw e;
		}
	}

	@Override
	public void sendDatagram(InetSocketAddress from, InetSocketAddress to, ByteBuffer udpDatagram) throws IOException {
		if (from != null && to != null) {
			synchronized (this.lock) {
				UdpPacket packet = this.getHeader(from.getAddress(), to.getAddress());
				// IPv4 only: fixed TTL and cleared flags byte
				if (packet.ipVersion == 4) {
					packet.buffer.put(8, (byte) 49);
				}

				if (packet.ipVersion == 4) {
					packet.buffer.put(6, (byte) 0);
				}

				try {
					// A datagram too large for the header's buffer surfaces as an IOException
					// carrying the remaining byte count, not as an unchecked overflow.
					packet.write(0, from, to, udpDatagram, false);
				} catch (BufferOverflowException e) {
					throw new IOException("Error building packet: from=" + from.getAddress() + " to=" + to.getAddress() + " remaining=" + udpDatagram.remaining(), e);
				}

				this.logger.debug("DOH: {} << {}", to, from);
				// Written while lock is still held, so another thread cannot rewrite the shared
				// header before the writer consumes it.
				this.writer.write(packet, udpDatagram);
			}
		} else {
			this.logger.error("Invalid address, dropping: to={} from={}", to, from);
		}
	}

	/**
	 * Takes the same monitor as setErrorState, so it sees the last committed errorState; null
	 * counts as healthy.
	 */
	public synchronized boolean isHealthy() {
		return this.errorState == null || this.errorState.booleanValue();
	}

	public boolean isResolverReady() {
		return this.resolver != null && this.resolver.getUserAgent() != null;
	}

	/**
	 * Only a change of value is committed. A repeat of the current value returns early, unless
	 * isCloseNotify flags the exception; in that case the notification steps below still run
	 * without changing the state.
	 */
	public void setErrorState(boolean error, Exception ex) {
		boolean closeable = DnsManager.isCloseNotify(ex);
		synchronized (this) {
			if (this.errorState == null || this.errorState.booleanValue() != error) {
				if (error) {
					long now = System.currentTimeMillis();
					// The first error only records its time and returns, so a single error never
					// marks the handler bad. For example, errors at t=0 and t=3000 ms change
					// nothing, and one at t=6000 ms commits error=true. Errors flagged by
					// isCloseNotify skip the 5-second wait but still need the first recording.
					if (this.errorStartTime == 0) {
						this.logger.warn("DOH on {}: first error, setting errorStartTime", this.connectionType);
						this.errorStartTime = now;
						return;
					}

					if (!closeable && now - this.errorStartTime < 5000L) {
						this.logger.warn("DOH on {}: elapsed time from first error is too short to report.", this.connectionType);
						return;
					}
				} else {
					// Clearing resets the window, so the next error starts a fresh 5-second count.
					this.errorStartTime = 0L;
				}

				this.logger.warn("DOH on {}: setting error={}", this.connectionType, error);
				this.errorState = error;
			} else if (!closeable) {
				this.logger.info("DOH on {}: error={} already set", this.connectionType, error);
				return;
			}
		}

		HandlerListener listener = this.listener;
		ConnectionType connectionType = this.connectionType;
		// The listener must be a DnsResponseHandler; any other implementation fails here with
		// ClassCastException.
		DnsResponseHandler handlerListener = (DnsResponseHandler) listener;
		Objects.requireNonNull(handlerListener);
		if (error) {
			boolean handshakeError = DnsManager.isCloseNotify(ex);
			boolean notify;
			// sslHandshakeErrorTime holds the time of the first flagged error. That first error
			// stores it and notifies, later ones within 300000 ms stay silent, and one after that
			// restarts the VPN, resets the preference and the timestamp, and notifies. Errors at
			// 0, 2 and 6 minutes give notify, silence, then restart.
			if (handshakeError) {
				DnsManager manager = handlerListener.manager;
				if (manager.sslHandshakeErrorTime > 0L) {
					if (System.currentTimeMillis() - handlerListener.manager.sslHandshakeErrorTime <= 300000L) {
						notify = false;
					} else {
						DnsManager.log.warn("Excessive DNS SSLHandshakeExceptions, restarting VPN");
						handlerListener.manager.settings.setBoolean(PrefKey.SIMULATE_DOH_SSL_HANDSHAKE_EXCEPTION, false);
						handlerListener.manager.vpnController.restart("Excessive DNS SSLHandshakeExceptions");
						handlerListener.manager.sslHandshakeErrorTime = 0L;
						notify = true;
					}
				} else {
					manager.sslHandshakeErrorTime = System.currentTimeMillis();
					DnsManager.log.warn("DNS SSLHandshakeExceptions, storing excessive check timestamp={}",
							Long.valueOf(handlerListener.manager.sslHandshakeErrorTime));
					notify = true;
				}
			} else {
				notify = true;
			}

			// Only errors on the network's current connection type count. allBad stays true when
			// no reader is both non-null and active, which includes an empty reader list.
			if (notify && connectionType == handlerListener.manager.network.getConnectionType()) {
				boolean allBad = true;
				for (DohHandler handler : handlerListener.readers) {
					if (handler != null && handler.isActive()) {
						allBad = false;
					}
				}

				if (allBad) {
					DnsManager.log.error("DNS: all handlers bad, notifying authenticator");
					// The provider account marks itself not good on disconnect() (AuthProxyManager)
					handlerListener.manager.dnsProvider.disconnect();
				}
			}
		} else {
			// A cleared error also clears the stored handshake timestamp, so the next flagged
			// error opens a new 5-minute window.
			if (handlerListener.manager.sslHandshakeErrorTime > 0L) {
				DnsManager.log.warn("Clear timestamp for last DNS SSLHandshakeException");
				handlerListener.manager.sslHandshakeErrorTime = 0L;
			}

			// The provider account marks itself good again on pause() (AuthProxyManager)
			handlerListener.manager.dnsProvider.pause();
		}
	}

	@Override
	public boolean isRunning() {
		return this.running;
	}

	@Override
	public int getRequestCount() {
		return this.requestCount;
	}

	@Override
	public InetSocketAddress getRemoteAddress() {
		return this.remoteAddress;
	}

	@Override
	public long getStartTime() {
		return this.startTime;
	}

	@Override
	public int getErrorCount() {
		return this.errorCount;
	}

	@Override
	public void resetErrorCount() {
		this.errorCount = 0;
	}

	@Override
	public boolean isClosing() {
		return this.closing;
	}

	@Override
	public void resetRequestCount() {
		this.requestCount = 0;
	}

	@Override
	public void incrementErrorCount() {
		++this.errorCount;
	}

	@Override
	public boolean isTcp() {
		return false;
	}

	/**
	 * Request header values keyed by lower-case header name; Accept and Content-Type both carry
	 * the configured content type, and Host carries the configured server.
	 */
	public static class DohHeaders {
		public final Map<String, String> values = new HashMap<>();

		public DohHeaders(DnsProtocolConfig dnsConfig) {
			this.values.put(Headers.HeaderName.HOST.lowerName, dnsConfig.getServer());
			this.values.put(Headers.HeaderName.ACCEPT.lowerName, dnsConfig.getContentType());
			this.values.put(Headers.HeaderName.CONTENT_TYPE.lowerName, dnsConfig.getContentType());
		}
	}
}

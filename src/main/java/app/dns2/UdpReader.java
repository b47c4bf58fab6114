/*
 * Relays UDP traffic between a client side and a remote server over a DatagramChannel bound to a
 * local port. Outbound packets enter through send, which copies the IP packet (or rebuilds it
 * around an encrypted payload), may pick up a hostname from a port-443 packet, and queues a
 * PayloadSender on a single-thread executor; sendToServer strips the IP and UDP headers and sends
 * the payload on the channel. A worker thread started by start runs run: it builds the channel
 * through setSuspended, wakes senders waiting on initLock, then loops receiving datagrams and
 * passing each to forwardToClient. That method either hands the datagram to the responder or
 * throttles it and rebuilds an IP/UDP packet in sendDatagram for networkManager. The channel is
 * swapped under channelLock and read elsewhere as a volatile snapshot, and client-bound writes are
 * serialized on sendLock because the cached header packets are shared.
 */
package app.dns2;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.MoboConfigInstance;

import app.cache.CompressionProxyState;
import net.rallaro.channel.ConnectionInfo;
import net.rallaro.channel.SocketManager;
import app.net.dns.heartbeat.DnsRateGate;
import app.cache.forwarding.ConnectionController;
import app.cache.forwarding.ConnectionTypeProvider;
import app.cache.forwarding.ProxySession;
import app.cache.forwarding.ThrottleController;
import app.net.socket.SocketHandle;
import app.cache.manager.StatusReporter;
import app.cache.usage.CacheService2;
import app.net.api.HttpConnection;
import net.ixvevel.codec.IcmpErrorPacket;
import net.ixvevel.codec.IpHeaderParser;
import net.ixvevel.codec.QuicHelloParser;
import net.ixvevel.codec.UdpPacket;
import app.prefs.ConnectionAddresses;
import app.prefs.Diagnostics;
import app.prefs.PrefKey;
import app.cache.error.WrappedException;
import app.logging.LoggerProvider;
import app.stats.schema.DomainStatisticTable.BondingMode;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

public class UdpReader extends ConnectionInfo
    implements Transport, Runnable, DohHandler, ConnectionTypeProvider {

  // Growth of the DNS response diff above which it is logged as a warning.
  private static final int MAX_DNS_RESPONSE_DIFF = 10;

  /**
   * Number of consecutive bind failures in setSuspended after which the channel binds to the
   * wildcard address on the same port instead of rethrowing.
   */
  private static final int UDP_BIND_MAX_FAILURES = 20;

  /**
   * Shared by all readers; 0 means not yet seeded. allocatePort reads and advances it under the
   * class lock.
   */
  public static int portCounter;

  /**
   * Seeds the counter from the configured UDP port on the first call, then hands out successive
   * ports: with a configured 5000, the first call returns 5000, the next 5001.
   */
  public static synchronized int allocatePort() {
    if (portCounter == 0) {
      portCounter = MoboConfigInstance.get().getGlobal().getUdpPort();
    }
    return portCounter++;
  }

  /**
   * Thrown by setSuspended when the tunnel cannot attach the socket for a connection type other
   * than the VPN's current one; run catches it on its own and clears running, so the receive loop
   * never starts.
   */
  public static class UdpBindException extends IOException {
    public UdpBindException(String m) {
      super(m);
    }
  }

  /**
   * When set, forwardToClient casts it to DnsResponseHandler and hands every received datagram to
   * it, bypassing the throttle and sendDatagram path, so it must be a DnsResponseHandler.
   */
  public HandlerListener responder;

  // Creates a reader with the specified buffer size, local and server addresses, channel factory and port.
  public UdpReader(
      int bufferSize,
      InetSocketAddress localAddress,
      InetSocketAddress serverAddress,
      SocketManager channelFactory,
      int port,
      DnsHost networkManager,
      StatusReporter callLogger,
      CompressionProxyState connectionSource,
      ProxySession vpnController,
      HttpConnection packetFilter) {
    // Initialize variables
    this.log = LoggerProvider.INSTANCE.getLogger(UdpReader.class.getSimpleName() + port);

    // Check for valid server address and local address
    Diagnostics.assertTrue(localAddress != null && serverAddress != null);
    this.bufferSize = bufferSize;
    readBuffer = ByteBuffer.allocate(bufferSize);
    this.localAddress = localAddress;
    this.serverAddress = serverAddress;
    // The bind address takes the server's address family: an IPv6 server binds "::0" on the given
    // port, anything else the IPv4 wildcard via InetSocketAddress(port).
    boolean isIpv6 = serverAddress.getAddress() instanceof Inet6Address;
    try {
      bindAddress =
          isIpv6
              ? new InetSocketAddress(InetAddress.getByName("::0"), port)
              : new InetSocketAddress(port);
    } catch (UnknownHostException e) {
      // The lookup uses a literal address, and any failure is turned into an unchecked exception,
      // so construction either succeeds or throws.
      throw new IllegalStateException(
          "Unable to create UDP reader: server=" + serverAddress + " isIpv6=" + isIpv6, e);
    }
    // A single thread runs the PayloadSender tasks queued by send one at a time, in submission
    // order.
    executor = Executors.newSingleThreadExecutor();
    this.channelFactory = channelFactory;
    this.networkManager = networkManager;
    this.callLogger = callLogger;
    this.connectionSource = connectionSource;
    this.vpnController = vpnController;
    this.packetFilter = packetFilter;
    // Done last, so every field assigned in the constructor is set before the tracker can call
    // back into this reader.
    vpnController.getTracker().setListener(this);
  }

  /** Thread running the receive loop. */
  public Thread worker;

  public final Logger log;
  public final StatusReporter callLogger;
  /**
   * Updated on each successful send in sendToServer and returned by getStartTime.
   */
  public long lastSentTime;
  public final CompressionProxyState connectionSource;
  public InetSocketAddress localAddress;
  public InetSocketAddress serverAddress;
  public InetSocketAddress bindAddress;
  public ByteBuffer readBuffer;
  public String label;
  /**
   * When set together with a connection type other than NONE, setSuspended binds to the exact
   * bindAddress and attaches the socket through it; its retry count and connection state also feed
   * every recorded event.
   */
  public ConnectionController tunnel;
  /**
   * Supplies the throttle rate in forwardToClient and receives the parsed hostname in send; both
   * paths need it non-null.
   */
  public ThrottleController trafficStats;
  public ConnectionType connectionType;
  public final ProxySession vpnController;
  public final HttpConnection packetFilter;
  public CacheService2 socketHelper;
  public final int bufferSize;

  /**
   * Built in run from the client-side address; when a send to the server fails for an IPv4 packet,
   * sendToServer fills it from that packet and writes it back through networkManager.
   */
  public IcmpErrorPacket outgoingPacket;
  /**
   * One cached header per address family, created on first use by getIpHeader and reused for every
   * later packet of that family; it is shared, so it is only touched under sendLock.
   */
  public UdpPacket ipv4Header;
  public UdpPacket ipv6Header;
  public Object sendLock = new Object();

  public SocketManager channelFactory;
  /**
   * Replaced by setSuspended and stop under channelLock; readers copy it into a local once so a
   * concurrent swap cannot null it mid-use.
   */
  public volatile DatagramChannel channel;
  /**
   * Set by start, cleared by stop or by a UdpBindException during run's setup; the receive loop
   * exits once it is false.
   */
  public volatile boolean running = false;
  public final ExecutorService executor;
  public final DnsHost networkManager;
  // Timestamp of the last network activity.
  public long lastActivity = System.currentTimeMillis();

  public DnsRateGate rateGate;

  /**
   * Consecutive bind failures, compared against UDP_BIND_MAX_FAILURES and reset to 0 on each
   * successful bind.
   */
  public AtomicInteger bindFailures = new AtomicInteger(0);
  /**
   * Incremented per datagram sent to the server in sendToServer, while requestCount is incremented
   * per datagram received in forwardToClient; their difference is the logged DNS diff.
   */
  public AtomicInteger responseCount = new AtomicInteger(0);
  public AtomicInteger requestCount = new AtomicInteger(0);

  // Statistics related.
  public AtomicInteger packetCount = new AtomicInteger(0);
  /**
   * Changed only by incrementErrorCount and resetErrorCount.
   */
  public AtomicInteger errorCount = new AtomicInteger(0);
  public final Object channelLock = new Object();
  /**
   * run sets initialized and notifies initLock after the first channel setup, whether or not it
   * succeeded; sendToServer waits on it at most 10 seconds.
   */
  public final Object initLock = new Object();
  public final AtomicBoolean initialized = new AtomicBoolean(false);
  public final DnsRateGate.RateGateListener rateGateListener =
      new DnsRateGate.RateGateListener() {};
  /**
   * Diff value at which the last warning was logged; a new warning fires only once the diff rises
   * more than MAX_DNS_RESPONSE_DIFF above it.
   */
  public int dnsDiffBase;
  /**
   * Set by setHost or parsed in send from a port-443 packet; send only parses while it is null,
   * and it assigns even an empty result, so one failed parse also ends further parsing.
   */
  public String sni;

  /**
   * Rebuilds the channel without interrupting the worker.
   */
  @Override
  public void connect() throws IOException {
    setSuspended(false);
  }

  // Recreates the UDP channel; when requested, interrupts the worker blocked on the old one.
  @Override
  public void setSuspended(boolean isSuspended) throws IOException {
    log.warn("Recreating reader for {}", connectionType);
    DatagramChannel currentChannel;
    // The old channel is detached under the lock but closed outside it, so the close does not hold
    // channelLock.
    synchronized (channelLock) {
      // Close current channel
      currentChannel = this.channel;
      this.channel = null;
    }
    if (currentChannel != null) {
      channelFactory.close(currentChannel);
    }
    // A new channel is built only when networkManager reports a local address of the server's
    // family for this connection type; otherwise the reader is stopped and the network paused.
    if (networkManager
        .getValidAddress(serverAddress.getAddress() instanceof Inet6Address, connectionType)
        .hasAnyAddress()) {
      DatagramChannel newDatagramChannel = channelFactory.createDatagramChannel(true);

      // Protect the channel for tunneling if needed.
      InetSocketAddress tmpBind =  new InetSocketAddress(bindAddress.getPort());

      try {
        // With a tunnel and a real connection type, the socket binds to the exact bindAddress
        // (which validateLocalAddress may have moved) and the tunnel must attach it; a failed
        // attach is fatal only when this connection type differs from the VPN's current one.
        if (tunnel != null && connectionType != null && connectionType != ConnectionType.NONE) {
          tmpBind =
              new InetSocketAddress(bindAddress.getAddress(), bindAddress.getPort());
          if (!tunnel.tryConnect(
              new SocketHandle(newDatagramChannel.socket()), connectionType, bindAddress.getPort())) {
            if (connectionType != vpnController.getConnectionType()) {
              channelFactory.close(newDatagramChannel);
              throw new UdpBindException("Unable to bind to " + connectionType);
            }
            log.warn("Ignoring binding failure since {} is active/default", connectionType);
          }
        }
        try {

          // On success the failure streak is reset, so the wildcard fallback needs 21 failures in
          // a row.
          newDatagramChannel.socket().bind(tmpBind);
          bindFailures.set(0);

        } catch (Exception e1) {
          // On the 21st consecutive failure, and every one after it, the channel binds to the
          // wildcard address on the same port; that path does not reset the counter, so later
          // failures fall back straight away.
          if (bindFailures.incrementAndGet() > UDP_BIND_MAX_FAILURES) {
            log.error("Too many consecutive bind failures, using wildcard address");
            newDatagramChannel
                .socket()
                .bind(new InetSocketAddress(bindAddress.getPort()));
          } else {
            throw e1;
          }
        }
        log.debug("UDP: local={} remote={}", tmpBind, serverAddress);
      } catch (UdpBindException e) {
        throw e;
      } catch (Exception e) {
        log.error("Can't bind udp: " + tmpBind, e);
        channelFactory.close(newDatagramChannel);
        throw new IOException("Can't bind udp: " + tmpBind, e);
      }

      // Interrupt possible thread stuck in the receive() call.
      if (isSuspended) {
        log.warn("Interrupting worker with re-initialized channel");
        if (running && worker != null) {
          try {
            worker.interrupt();
          } catch (Exception e) {
          }
        }
      }
      // Published only after binding succeeded, so the worker and sendToServer never see an
      // unbound channel.
      channel = newDatagramChannel;
    } else {
      // stop clears running, which ends the receive loop after its current iteration.
      stop();
      log.warn("No valid ip address, pausing (error recreating channel)");
      networkManager.pause(false);
    }
  }

  /**
   * Shares packetCount with getRequestCount and resetRequestCount; after a reset the next id is 1.
   */
  @Override
  public int nextRequestId() {
    return packetCount.incrementAndGet();
  }

  @Override
  public InetSocketAddress getLocalAddress() {
    return bindAddress;
  }

  @Override
  public InetSocketAddress getLocalAddress2() {
    return localAddress;
  }

  @Override
  public long getLastActivity() {
    return lastActivity;
  }

  /**
   * Chooses the cache slot by the family of from only; the header is created with the addresses of
   * the first call, and later calls return the same object, whose addresses sendDatagram
   * overwrites through write.
   */
  public UdpPacket getIpHeader(InetAddress from, InetAddress to) {
    try {
      if (from instanceof Inet4Address) {
        if (ipv4Header == null) {
          if (log.isTraceEnabled()) {
            log.trace("Creating IPv4 header for from=" + from + " to=" + to);
          }
          ipv4Header = new UdpPacket(from, to);
        }
        return ipv4Header;
      } else {
        if (ipv6Header == null) {
          if (log.isTraceEnabled()) {
            log.trace("Creating IPv6 header for from=" + from + " to=" + to);
          }
          ipv6Header = new UdpPacket(from, to);
        }
        return ipv6Header;
      }
    } catch (BufferOverflowException e) {
      log.error("BufferOverflowException, from=" + from + " to=" + to, e);
      throw e;
    }
  }

  public final String getPortTag(int port) {
    if (remoteName != null) {
      return remoteName;
    }
    return port == 53 ? "@DNS" : "@UDP" + port;
  }

  @Override
  public ConnectionType getConnectionType() {
    // Falls back to the connection type currently reported by connectionSource when none is set on
    // this reader.
    return connectionType == null ? connectionSource.getCurrentConnectionInfo().connectionType : connectionType;
  }

  @Override
  public void setHost(String hostname) {
    // Setting a hostname before the first send skips the port-443 hostname parsing in send.
    sni = hostname;
  }

  public void forwardToClient(InetSocketAddress responseAddress, ByteBuffer readBuffer)
      throws IOException {
    requestCount.incrementAndGet();
    // If the response's address family differs from the server's, the server address is used as
    // the source instead, so the rebuilt packet keeps the server's family.
    if (serverAddress != null
        && responseAddress != null
        && !serverAddress
            .getAddress()
            .getClass()
            .equals(responseAddress.getAddress().getClass())) {
      log.warn(
          "Address mismatch: response={}/{} serverAddress={}/{}, using serverAddress",
          responseAddress.getAddress().getClass(),
          responseAddress.getAddress(),
          serverAddress.getAddress().getClass(),
          serverAddress.getAddress());
      responseAddress = serverAddress;
    }
    // The flag passed along is packetFilter.readInto's result on the buffer, or false when there
    // is no filter.
    if (responder != null) {
      ((DnsResponseHandler) responder).handleResponse(
          this,
          responseAddress,
          localAddress,
          readBuffer,
          packetFilter == null ? false : packetFilter.readInto(readBuffer));
    } else {
      // The actual throttle control happens here.
      int throttleKbps = trafficStats.getThrottleKbps();
      rateGate.updateThrottle(throttleKbps, false);
      while (rateGate.shouldSkipWrite(readBuffer.limit())) {
        rateGate.throttleWait();
        rateGate.updateThrottle(throttleKbps, false);
      }
      rateGate.accountThrottle(null);
      sendDatagram(responseAddress, localAddress, readBuffer);
      // After the send, a recording gate feeds its start and end times and byte count into its
      // meter.
      if(rateGate.recording) {
        rateGate.meter.update(rateGate.startTime, rateGate.endTime);
        rateGate.meter.add(rateGate.byteCount);
      }
      if(rateGate.logger.isDebugEnabled()) {
        rateGate.logger.debug(String.format("Wrote %d to client", readBuffer.position()));
      }
    }
  }

  /**
   * Sends the UDP payload of a client IP packet to clientDestinationAddress over the current
   * channel, records the event and tracks the send/receive diff.
   */
  public void sendToServer(
      InetSocketAddress clientSoureAddress,
      InetSocketAddress clientDestinationAddress,
      IpHeaderParser packet)
      throws IOException {
    // Wait for reader initialization
    if (!initialized.get()) {
      if (log.isTraceEnabled()) {
        log.trace("Waiting for reader thread initialization");
      }
      synchronized (initLock) {
        try {
          // Waits at most 10 seconds and ignores interruption; afterwards it proceeds regardless
          // and relies on the running check below.
          initLock.wait(10000);
        } catch (InterruptedException e) {
        }
      }
      log.trace("Reader thread initialized");
    }
    if (!running || clientDestinationAddress == null) {
      log.debug("sendToServer before start");
      return;
    }
    log.debug(
      "UDP: {}/{} >> {}, len={} from={}",
      localAddress,
      bindAddress,
      clientDestinationAddress,
      packet.payloadLength,
      remoteName);
    ByteBuffer buffer = packet.buffer;
    // Skips the IP header and the 8-byte UDP header; payloadLength includes the UDP header, so
    // headerLength 20 and payloadLength 108 select bytes 28 to 128, a 100-byte payload.
    buffer.position(packet.headerLength + 8);
    buffer.limit(buffer.position() + packet.payloadLength - 8);
    DatagramChannel chan = channel;
    if (chan == null) {
      log.warn("udpChannel null, dropping from {} to {}", clientSoureAddress, clientDestinationAddress);
      return;
    }
    try {
      chan.send(buffer, clientDestinationAddress);
      // Both timestamps take the same value, so getStartTime and getLastActivity agree right after
      // a send.
      lastSentTime = lastActivity = System.currentTimeMillis();
      long networkId = vpnController.getSession().getLong(PrefKey.NETWORK_ACCESS_POINT_ID);
      // The bytes sent are recorded as outbound with 0 inbound; logTraffic records the opposite
      // direction.
      callLogger.recordEvent(
          getPortTag(clientDestinationAddress.getPort()),
              Integer.toString(clientDestinationAddress.getPort()),
              getHost(clientDestinationAddress),
          buffer.limit(),
          0,
          "UDP",
              connectionType,
              label,
              vpnController.getConnectionType(),
              networkId,
              tunnel == null ? 0 : tunnel.getRetryCount(),
              false,
              (tunnel != null && tunnel.isConnected())
                  ? BondingMode.WIFI_BONDING_ENABLED
                  : BondingMode.WIFI_BONDING_DISABLED);
      String diffMessage = null;
      int diff;
      // Locking on this keeps the diff computation and the base update atomic across concurrent
      // senders. With base 0, a diff of 11 logs a warning and sets base 11; the next warning needs
      // 22, and a diff of exactly 0 resets base to 0. A null connection type leaves the message
      // null, so only the debug line is written.
      synchronized (this) {
        // Increase DNS diff counter and check if it's significant.
        diff = responseCount.incrementAndGet() - requestCount.get();
        if (diff - dnsDiffBase > MAX_DNS_RESPONSE_DIFF) {
          diffMessage = connectionType != null ? connectionType + "DNS response diff: " + diff : null;
          dnsDiffBase = diff;
        } else if (diff == 0) {
          diffMessage = null;
          dnsDiffBase = 0;
        }
      }
      if (diffMessage != null) {
        log.warn(diffMessage);
      } else {
        log.debug("DNS response diff: {}", diff);
      }
    } catch (SocketException | ClosedChannelException e) {
      // While running, an IPv4 packet gets an ICMP error written back to the client, and the
      // reader stops if no local address of the server's family is left; other exceptions are only
      // logged.
      if (running) {
        if (packet.version == 4) {
          outgoingPacket.write(0, (byte) 0, packet, true);
          networkManager.write(outgoingPacket, packet.buffer);
        }
        if (!networkManager
            .getValidAddress(
                serverAddress.getAddress() instanceof Inet6Address, connectionType)
            .hasAnyAddress()) {
          log.warn("No valid ip address (error writing to server)", e);
          stop();
        }
      } else {
        log.info("Reader not running, send failed");
      }
    } catch (Exception e) {
      log.error("Can't send udp", e);
    }
  }

  // Host address of the given socket address, or an empty string if it has none.
  private static String getHost(InetSocketAddress address) {
    String host = "";
    try {
      host = address.getAddress().getHostAddress();
    } catch (NullPointerException e) {
    }
    return host;
  }

  /**
   * Prepares a private copy of the packet and queues it on the executor, so the queued task no
   * longer depends on packet.buffer.
   */
  @Override
  public void send(IpHeaderParser packet) {
    IpHeaderParser encryptedPacket;
    // 1. Encrypts the payload when the packet filter is enabled.
    if(packetFilter != null && packetFilter.isReusable()) {
      // The payload runs from after the UDP header to the buffer limit.
      byte[] payload = new byte[packet.buffer.limit() - (packet.headerLength + 8)];
      System.arraycopy(packet.buffer.array(),(packet.headerLength + 8),payload,0,payload.length);
      ByteBuffer bufferEncrypted = ByteBuffer.wrap(packetFilter.encrypt(payload));
        // A new IP/UDP header is built from the source address with the bind port and the
        // destination address with the server port, then the header and the encrypted bytes are
        // joined into one buffer.
        UdpPacket udpPacket = new UdpPacket(packet.source, packet.destination);
        udpPacket.write(1, new InetSocketAddress(packet.source,bindAddress.getPort()), new InetSocketAddress(packet.destination,serverAddress.getPort()), bufferEncrypted, false);
        ByteBuffer header = ByteBuffer.allocate(udpPacket.buffer.limit() + bufferEncrypted.array().length);
        header.put(udpPacket.buffer);
        header.put(bufferEncrypted.array());
      header.flip();
      encryptedPacket = new IpHeaderParser(header);
    } else {
      ByteBuffer temp = ByteBuffer.allocate(packet.buffer.limit());
      temp.put(packet.buffer.array(),0,packet.buffer.limit());
      temp.position(0);
      encryptedPacket = new IpHeaderParser(temp);
    }
    try {
      ByteBuffer b = encryptedPacket.buffer;
      // If we don't know SNI, try parsing it from this packet.
      if(sni == null && serverAddress.getPort() == 443 ) {
        b.position(encryptedPacket.headerLength + 8);
        b.limit(b.position() + encryptedPacket.payloadLength - 8);
        QuicHelloParser parser = new QuicHelloParser(b);
        if((sni = parser.hostname).length() > 0) {
          trafficStats.applyThrottle(type,sni,true);
          if(log.isInfoEnabled()) {
            log.info("GQUIC SNI={}, bps={}", sni, trafficStats.getThrottleKbps());}
        } else {
          log.info("Unknown DTLS packet");
        }
      }
    } catch(Exception e) {
      //hello quic header not found from this packet
      log.info("Error parsing packet {}", e);
    }
    // 2. Hand the packet to the executor for sending.
    executor.submit(new PayloadSender(this, encryptedPacket));
  }

  /**
   * Builds an IP/UDP packet carrying readBuffer from from to clientDestinationAddress and writes
   * it to networkManager; forwardToClient passes the server address as from and the client-side
   * localAddress as destination.
   */
  @Override
  public void sendDatagram(
      InetSocketAddress from, InetSocketAddress clientDestinationAddress, ByteBuffer readBuffer)
      throws IOException {
    if (from != null && clientDestinationAddress != null) {
      // sending could take time.  prevent concurrency.
      synchronized (sendLock) {
        // We need a partial ip packet for the reverse reference, only addresses and ports change
        UdpPacket packet = getIpHeader(from.getAddress(), clientDestinationAddress.getAddress());

        // Set the IPv4 TTL.
        if (packet.ipVersion == 4) {
          packet.buffer.put(8, (byte)49);
        }

        // Clear the IPv4 flags byte.
        if (packet.ipVersion == 4) {
          packet.buffer.put(6, (byte)0);
        }

        try {
          // A payload too large for the header buffer surfaces as an IOException that reports the
          // remaining byte count.
          packet.write(0, from, clientDestinationAddress, readBuffer, false);
        } catch (BufferOverflowException e) {
          throw new IOException(
              "Error building packet: from="
                  + from.getAddress()
                  + " to="
                  + clientDestinationAddress.getAddress()
                  + " remaining="
                  + readBuffer.remaining(),
              e);
        }
        log.debug(
            "UDP: bytes={} {} << {}",
            readBuffer.position(),
            clientDestinationAddress,
            from);
        networkManager.write(packet, readBuffer);
      }
      // Traffic is recorded outside the lock so logging does not delay other senders.
      logTraffic(from, clientDestinationAddress, readBuffer);
    } else {
      log.error("Invalid address, dropping: to={} from={}", clientDestinationAddress, from);
    }
  }

  // Validate the constructed local address matches remote
  public void validateLocalAddress(InetSocketAddress remote)
      throws WrappedException, IOException {
    // Acts only when bindAddress's address is of a different family from remote's; it then picks a
    // local address of remote's family from networkManager or throws WrappedException when there
    // is none.
    InetAddress remoteAddr = remote.getAddress();
    if (!remoteAddr.getClass().isInstance(bindAddress.getAddress())) {
      ConnectionAddresses localAddrs =
          networkManager.getValidAddress(
              remoteAddr instanceof Inet6Address, connectionType);
      InetAddress betterLocalAddr = null;
      if (remoteAddr instanceof Inet6Address && localAddrs.hasIpv6()) {
        betterLocalAddr = localAddrs.ipv6Addr;
      } else if (remoteAddr instanceof Inet4Address && localAddrs.ipv4Addr instanceof Inet4Address) {
        betterLocalAddr = localAddrs.ipv4Addr;
      }

      if (betterLocalAddr == null) {
        throw new WrappedException(
            "No local interface with matching address family: server="
                + remoteAddr
                + " local4={}"
                + localAddrs.ipv4Addr
                + " local6="
                + localAddrs.ipv6Addr);
      }

      log.warn("Switch reader to other local i/f: {}", betterLocalAddr);
      Diagnostics.assertTrue(true);

      // Only the address changes, the port stays. A running reader rebuilds its channel at once;
      // otherwise the next setSuspended binds to it. start sets running before calling this, so a
      // switch there rebuilds the channel right away and run builds it again.
      if (!betterLocalAddr.equals(bindAddress.getAddress())) {
        log.warn("Updating outside local address: {}", betterLocalAddr);

        bindAddress = new InetSocketAddress(betterLocalAddr, bindAddress.getPort());
        if (running) {
          setSuspended(false);
        }
      }
    }
  }

  /**
   * Records bytes received from the server as inbound, using the buffer's limit, and reports the
   * same byte count to the tunnel when there is one.
   */
  public void logTraffic(InetSocketAddress from, InetSocketAddress clientFrom, ByteBuffer b) {
    long networkId = vpnController.getSession().getLong(PrefKey.NETWORK_ACCESS_POINT_ID);
    callLogger.recordEvent(
        getPortTag(from.getPort()),
        Integer.toString(from.getPort()),
        getHost(from),
        0,
        b.limit(),
        "UDP",
        connectionType,
        label,
        vpnController.getConnectionType(),
        networkId,
       tunnel == null ? 0 : tunnel.getRetryCount(),
            false,

        (tunnel != null && tunnel.isConnected())
            ? BondingMode.WIFI_BONDING_ENABLED
            : BondingMode.WIFI_BONDING_DISABLED);
    if (tunnel != null) {
      tunnel.recordAttempt(connectionType, b.limit());
    }
  }

  @Override
  public boolean isRunning() {
    return running;
  }

  @Override
  public int getRequestCount() {
    // Counts the ids handed out by nextRequestId since the last reset.
    return packetCount.get();
  }

  @Override
  public int getCount() {
    // Returns the bind port.
    return bindAddress.getPort();
  }

  @Override
  public InetSocketAddress getRemoteAddress() {
    return serverAddress;
  }

  @Override
  public long getStartTime() {
    return lastSentTime;
  }

  @Override
  public int getErrorCount() {
    return errorCount.get();
  }

  /** Receive loop: reads datagrams from the server and forwards them to the client. */
  @Override
  public void run() {
    log.debug("Reader thread started");
    try {
      // Without a client-side address the local host address is used for both ends of the ICMP
      // error template.
      InetAddress dest = localAddress == null ? InetAddress.getLocalHost() : localAddress.getAddress();
      outgoingPacket = new IcmpErrorPacket(dest,dest);
      // Create the datagram channel
      setSuspended(false);
    } catch (UdpBindException e) {
      log.error("Can't start udpReader: " + e.getMessage());
      running = false;
    } catch (Exception e) {
      log.error("Can't start udpReader", e);
    }
    // Runs even when setup failed, so senders waiting in sendToServer wake at once instead of
    // timing out.
    initialized.set(true);
    synchronized (initLock) {
      initLock.notifyAll();
    }
    log.debug("Reader thread initialized");
    try {
      InetSocketAddress fromAddress = null;
      // failures counts consecutive bad iterations; on the 21st the channel is rebuilt, and if
      // that fails a restart is requested and the counter stays high, so the rebuild is tried
      // again on each later iteration.
      for (int failures = 0; running; ) {
        if (failures > 20) {
          log.error("Too many consecutive send failures, recreating channel");
          try {
            setSuspended(false);
            failures = 0;
          } catch (IOException ioe) {
            log.error("Unable to recreate channel!!!", ioe);
            networkManager.restart("UDPChannelReader unable to recreate channel");
          }
        }

        readBuffer.clear();
        try {
          DatagramChannel currentChannel = channel;
          if (currentChannel != null) {
            fromAddress = (InetSocketAddress) currentChannel.receive(readBuffer);
          } else {
            log.error("udpChannel is null, pausing thread");
            Thread.sleep(1000);
          }
          if (log.isDebugEnabled()) {
            if (serverAddress.getPort() != 53)
              log.debug(
                  "UDP {}/{} < {} len={} from={}",
                  localAddress,
                  bindAddress,
                  fromAddress,
                  readBuffer.remaining(),
                  remoteName);
          }
          lastActivity = System.currentTimeMillis();
          if (fromAddress == null || localAddress == null) {
            log.warn(
                "Cannot send to client, addressfrom={} localAddressInside={} bytes={}",
                fromAddress,
                localAddress,
                readBuffer.remaining());
            failures++;
            fromAddress = null;
            continue;
          }
          // Flips so the buffer runs from 0 to the number of bytes received before it is
          // forwarded.
          readBuffer.flip();
          forwardToClient(fromAddress, readBuffer);
          failures = 0;
          fromAddress = null;
        } catch (ClosedChannelException e) {
          failures++;
          try {
            Thread.sleep(1000);
          } catch (InterruptedException e2) {
          }
        } catch (IOException e) {
          failures++;
          // AsynchronousCloseException is expected when another thread closes the channel under a
          // blocked receive, so it is counted but not logged.
          if (!(e instanceof AsynchronousCloseException)) {
            log.warn(e.getLocalizedMessage(), e);
          }
        } catch (InterruptedException e) {
          failures++;
          log.warn(e.getLocalizedMessage(), e);
        } catch (Throwable e) {
          failures++;
          log.error("Unexpected error", e);
        }
      }
    } finally {
      log.warn("Exiting reader thread");
    }
  }

  @Override
  public void resetErrorCount() {
    errorCount.set(0);
  }

  @Override
  public synchronized boolean start() {
    if (!running) {
      log.debug("Starting UDP reader: type={} port={}", connectionType, bindAddress.getPort());
      running = true;
      if (MoboConfigInstance.get().getGlobal().getVpn().isUdpUseExplicitLocalAddress()) {
        try {
          validateLocalAddress(serverAddress);
        } catch (Exception e) {
          log.error(
              "Unable to validate the local outside address: local={} server={} error={}",
              bindAddress,
              serverAddress,
              e.getMessage());
        }
      }
      worker =
          new Thread(
              this,
              getClass().getSimpleName()
                  + (connectionType == null ? "" : "-" + connectionType)
                  + "-"
                  + bindAddress.getPort());
      worker.start();
      log.warn(
          "Started UDP reader {}: id={} src={} dest={}",
          worker.getName(),
          worker.getId(),
          localAddress,
          serverAddress);
    }
    return running;
  }

  @Override
  public synchronized void stop() {
    try {
      if (running) {
        log.warn(
            "Stopping {} UDP reader {}: id={}", connectionType, worker.getName(), worker.getId());
        Diagnostics.assertTrue(worker != null);
        running = false;
        synchronized (channelLock) {
          // Close the channel.
          channelFactory.close(channel);
          channel = null;
        }
        log.warn(
            "Stopped {} UDP reader {}: id={}", connectionType, worker.getName(), worker.getId());
        worker = null;
      }
    } catch (Throwable t) {
      log.error("Unexpected error stopping " + connectionType + " reader", t);
    }
  }

  @Override
  public boolean isClosing() {
    return running;
  }

  @Override
  public void resetRequestCount() {
    // Resets the counter shared with nextRequestId.
    packetCount.set(0);
  }

  @Override
  public void incrementErrorCount() {
    errorCount.incrementAndGet();
  }

  @Override
  public int getLocalPort() {
    return 17;
  }

  @Override
  public boolean isActive() {
    return true;
  }

  @Override
  public boolean isTcp() {
    return false;
  }
}

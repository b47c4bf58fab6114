/*
 * Provides TLS helpers and drives an SSLEngine handshake for one selector-registered channel. The
 * static helpers create sockets whose SSL-named protocols are filtered out, fetch the platform
 * trust manager, match a hostname against a certificate's CN and DNS SAN entries, and check
 * SHA-256 public key pins; the nested factory builds and connects fresh sockets with these
 * helpers. For engine use, configure must run first, since engine stays null until then.
 * doHandshakeStep then maps each handshake status onto the key's interest ops, and NEED_TASK hands
 * delegated work to the shared executor through TaskRunner, which restores interest afterwards.
 */
package net.jalvovia.util;

import app.cache.error.WrappedException;
import app.prefs.Base64Util;
import app.prefs.ResultCallback;
import app.logging.LoggerProvider;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.channels.SelectionKey;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;

/**
 * Shared TLS helpers plus per-connection SSLEngine state; the static context, executor and LOG
 * are common to all instances.
 */
public class SslClient {
  /**
   * Shared by every instance; configure fills it on first use and later calls reuse it.
   */
  public static SSLContext sslContext;
  /**
   * Delegated handshake tasks run on these five pooled threads, not on the selector thread.
   */
  public static Executor executor = Executors.newFixedThreadPool(5);
  public static final Logger LOG =
      LoggerProvider.INSTANCE.loggerFactory.getLogger(SslClient.class.getSimpleName());

  public SelectionKey key;
  /**
   * Null until configure runs; packetBufferSize, doHandshakeStep and TaskRunner all dereference
   * it.
   */
  public SSLEngine engine;
  public boolean simulateMitm;
  public HttpBase listener;
  public String hostname;

  public SslClient(HttpBase listener, boolean simulateMitm) {
    this.listener = listener;
    this.simulateMitm = simulateMitm;
  }

  /**
   * Runs on an executor thread while the key's interest set is empty, and sets it again once the
   * engine has finished its pending tasks.
   */
  public class TaskRunner implements Runnable {
    public SelectionKey key;

    public TaskRunner(SelectionKey key) { this.key = key; }

    @Override
    public void run() {
      try {
        // Drains every pending task, because getDelegatedTask returns null only when none remain.
        while (true) {
          final Runnable runnable = engine.getDelegatedTask();
          if (runnable == null) {
            break;
          }
          runnable.run();
        }

        // The handshake status will have changed by now.
        switch (engine.getHandshakeStatus()) {
        // Only the two handshake statuses set interest again; any other status leaves the interest
        // set that runDelegatedTasks cleared.
        case NEED_WRAP:
          key.interestOps(SelectionKey.OP_WRITE);
          break;
        case NEED_UNWRAP:
          key.interestOps(SelectionKey.OP_READ);
          break;
        }
      } catch (Throwable e) {
        LOG.error("Delegated handshake task failed", e);
        try {
          // Closing the channel keeps the selector from holding a key that will never get interest
          // ops again.
          key.channel().close();
        } catch (IOException closeError) {
          LOG.debug("Close after handshake task failure failed", closeError);
        }
      }
    }
  }

  /**
   * Drops each name containing "ssl" in any case, so {"SSLv3", "TLSv1.2"} becomes {"TLSv1.2"}; the
   * factory also uses it on cipher suite names, where "SSL_"-prefixed suites are dropped.
   */
  public static String[] withoutSslProtocols(String[] strings) {
    final List<String> enabled = new ArrayList<>();
    if (strings != null) {
      for (String s : strings) {
        if (!s.toLowerCase().contains("ssl")) {
          enabled.add(s);
        }
      }
    }
    // When nothing survives the filter, or the input is null, the original array comes back
    // unchanged, so a setter never gets an empty list.
    return enabled.isEmpty() ? strings : enabled.toArray(new String[0]);
  }

  /**
   * Returns an unconnected socket from the default HTTPS factory, which SocketConnector.connect
   * then connects and verifies.
   */
  public static SSLSocket newSslSocket() throws IOException {
    final SSLSocketFactory f = HttpsURLConnection.getDefaultSSLSocketFactory();
    final SSLSocket socket = (SSLSocket) f.createSocket();
    socket.setEnabledProtocols(withoutSslProtocols(socket.getEnabledProtocols()));
    return socket;
  }

  /**
   * Initialising with a null KeyStore selects the platform default trust store; the first X509
   * manager found is returned, and any failure or absence becomes a WrappedException.
   */
  public static X509TrustManager defaultTrustManager() throws WrappedException {
    X509TrustManager result = null;
    try {
      final String algorithm = TrustManagerFactory.getDefaultAlgorithm();
      final TrustManagerFactory factory = TrustManagerFactory.getInstance(algorithm);
      factory.init((KeyStore) null);
      for (TrustManager tm : factory.getTrustManagers()) {
        if (tm instanceof X509TrustManager) {
          result = (X509TrustManager) tm;
          break;
        }
      }
    } catch (Exception e) {
      throw new WrappedException(e);
    }
    if (result == null) {
      throw new WrappedException("No trust manager found");
    }
    return result;
  }

  /**
   * Trimmed, case-insensitive exact match, or a one-label wildcard: for rule "*.example.com" the
   * suffix is ".example.com" (12 chars), "api.example.com" leaves label "api" and matches,
   * "a.b.example.com" leaves "a.b" and fails, and "example.com" (11 chars) is too short.
   */
  public static boolean matchesHostname(String hostname, String rule) {
    final String h = hostname.trim().toLowerCase(Locale.ENGLISH);
    final String r = rule.trim().toLowerCase(Locale.ENGLISH);

    if (h.equals(r)) {
      return true;
    }
    if (r.startsWith("*.")) {
      final String suffix = r.substring(1);
      if (h.length() > suffix.length() && h.endsWith(suffix)) {
        final String label = h.substring(0, h.length() - suffix.length());
        return label.indexOf('.') < 0;
      }
    }
    return false;
  }

  public static boolean certMatchesHost(String hostname, X509Certificate c) {
    try {
      boolean match = false;

      // First check the CN.
      final String[] parts = c.getSubjectX500Principal().toString().split(",");
      // Only the first comma-separated part containing "CN=" is tried; the text after it goes to
      // matchesHostname.
      for (String part : parts) {
        int ix = part.indexOf("CN=");
        if (ix >= 0) {
          ix += 3;
          match = matchesHostname(hostname, part.substring(ix));
          break;
        }
      }

      // Then check the SubjectAlternativeName (SAN).
      if (!match) {
        Iterator<List<?>> iterator;
        // Consulted only when the CN did not match; a null collection means the certificate has no
        // SAN extension.
        final Collection<List<?>> c2 = c.getSubjectAlternativeNames();
        if (c2 != null) {
          for (iterator = c2.iterator(); iterator.hasNext(); ) {
            final List<?> e = iterator.next();
            // Entry type 2 is dNSName, so IP address and other SAN types never match.
            if (((Integer) e.get(0)) == 2 && matchesHostname(hostname, (String) e.get(1))) {
              match = true;
              break;
            }
          }
        }
      }

      return match;
    } catch (CertificateParsingException e) {
      // An unparseable SAN extension counts as no match, not as an error.
      return false;
    }
  }

  /**
   * With a hostname, only the leaf at index 0 can qualify, and only if it matches the host; with a
   * null hostname, every X509 certificate in the chain is a candidate. An empty array returns
   * false.
   */
  public static boolean matchesPinnedKey(String hostname, Set<String> pins, Certificate[] certs)
      throws SSLException {
    for (int i = 0; i < certs.length; i++) {
      final Certificate cert = certs[i];
      if (cert instanceof X509Certificate) {
        final X509Certificate x509cert = (X509Certificate) cert;
        if (hostname == null || (i == 0 && certMatchesHost(hostname, x509cert))) {
          boolean matchingKey = true;
          // Null pins means a host match alone suffices; otherwise the Base64 SHA-256 of the
          // encoded public key must be in the set.
          if (pins != null) {
            try {
              final MessageDigest digest = MessageDigest.getInstance("SHA-256");
              final byte[] spki = x509cert.getPublicKey().getEncoded();
              digest.update(spki, 0, spki.length);
              final String pin = Base64Util.encode(digest.digest());
              matchingKey = pins.contains(pin);
            } catch (NoSuchAlgorithmException e) {
              // A missing SHA-256 provider surfaces as SSLException, which the CertVerifier
              // methods catch and report as failure.
              throw new SSLException(e);
            }
          }
          if (matchingKey) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Every createSocket overload ignores existing sockets and funnels into connectSocket, which
   * builds a new filtered socket with this factory as its handshake listener.
   */
  public static class SslSocketFactory extends SSLSocketFactory implements
      HandshakeCompletedListener {
    /**
     * If non-null, a callback to be notified when a socket is created.
     */
    public final ResultCallback<Socket> callback;

    public SslSocketFactory(final ResultCallback<Socket> callback) {
      this.callback = callback;
    }

    @Override
    public String[] getDefaultCipherSuites() {
      try {
        // A fresh "TLS" context initialised with nulls supplies the platform defaults before
        // filtering; any failure becomes an AssertionError.
        final SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, null, null);
        final SSLSocketFactory f = sslContext.getSocketFactory();
        return withoutSslProtocols(f.getDefaultCipherSuites());
      } catch (Exception e) {
        throw new AssertionError(e.getMessage());
      }
    }

    @Override
    public String[] getSupportedCipherSuites() {
      try {
        final SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, null, null);
        final SSLSocketFactory f = sslContext.getSocketFactory();
        return withoutSslProtocols(f.getSupportedCipherSuites());
      } catch (Exception e) {
        throw new AssertionError(e.getMessage());
      }
    }

    /**
     * Constructs a new SSLSocket and connects it to the port and address of
     * the specified remote host. The given socket is not used, so it is closed
     * when it is handed over with autoClose.
     */
    @Override
    public Socket createSocket(Socket sck, String s, int i, boolean flag) throws IOException {
      // The layered socket is closed when autoClose is set and never reused; the new socket
      // connects straight to s:i.
      if (flag) { sck.close(); }
      return connectSocket(null, new InetSocketAddress(s, i));
    }

    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException {
      // The host name, not the raw address, builds the target, so getHostName may do a reverse
      // lookup first.
      return connectSocket(null, new InetSocketAddress(address.getHostName(), port));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
      return connectSocket(null, new InetSocketAddress(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress bind, int localPort)
        throws IOException {
      return connectSocket(new InetSocketAddress(bind, localPort),
          new InetSocketAddress(address.getHostName(), port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress bind, int localPort)
        throws IOException, UnknownHostException {
      return connectSocket(new InetSocketAddress(bind, localPort),
          new InetSocketAddress(host, port));
    }

    public final Socket connectSocket(final InetSocketAddress bind, final InetSocketAddress address)
        throws IOException {
      final SSLSocket sck = newSslSocket();

      // Add a listener on this socket for callbacks upon handshake completion.
      sck.addHandshakeCompletedListener(this);

      // The callback sees the socket before bind and connect, so it can configure it; on any
      // failure the socket is closed before the exception propagates.
      try {
        // Invoke the callback with the new socket creation, if there is one.
        if (callback != null) { callback.callback(sck); }

        // Bind and connect the socket to complete setup.
        if (bind != null) {
          sck.bind(bind);
        }
        // No timeout is passed, so this blocks until the connect succeeds or fails.
        sck.connect(address);
      } catch (IOException | RuntimeException e) {
        sck.close();
        throw e;
      }

      return sck;
    }

    // Callback when a socket handshake completes.
    @Override
    public void handshakeCompleted(HandshakeCompletedEvent event) {
      // Only logs the negotiated protocol and cipher suite; the socket is not touched.
      final SSLSession s = event.getSession();
      if (LOG.isDebugEnabled()) {
        LOG.debug("Handshake complete: protocol: {}, cipherSuite: {}",
            s.getProtocol(), s.getCipherSuite());
      }
    }
  }

  public int packetBufferSize() {
    return engine.getSession().getPacketBufferSize();
  }

  /**
   * Returns the status it acted on so the caller knows whether to wrap or unwrap next;
   * NOT_HANDSHAKING opens both read and write.
   */
  public SSLEngineResult.HandshakeStatus doHandshakeStep(final SelectionKey key) {
    final SSLEngineResult.HandshakeStatus status = engine.getHandshakeStatus();
    switch (status) {
    case NEED_TASK:
      runDelegatedTasks(key);
      break;
    case NOT_HANDSHAKING:
      key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
      break;
    case NEED_UNWRAP:
      key.interestOps(SelectionKey.OP_READ);
      break;
    case NEED_WRAP:
      key.interestOps(SelectionKey.OP_WRITE);
      break;
    case FINISHED:
      break;
    default:
      throw new IllegalStateException("Unsupported handshake status: " + status);
    }

    return status;
  }

  public final void runDelegatedTasks(final SelectionKey key) {
    // Must disable read & write for the handshake process.
    key.interestOps(0);
    // Clearing interest first stops the selector from firing while tasks run; TaskRunner sets
    // interest again afterwards.
    executor.execute(new Thread(new TaskRunner(key)));
  }

  /**
   * Lazily creates the shared default context on first use. The engine is always in client mode,
   * whatever simulateMitm holds.
   */
  public void configure(final String hostname, final Integer port)
      throws NoSuchAlgorithmException {
    // Both values are needed because they become the peer host and port hints of the engine.
    if (hostname == null || port == null) {
      throw new NullPointerException("must set a hostname and/or port");
    }
    if (sslContext == null) {
      sslContext = null;
      // "Default" gives the platform-initialised context, which needs no init call.
      sslContext = SSLContext.getInstance("Default");
    }
    this.hostname = hostname;
    engine = sslContext.createSSLEngine(hostname, port);
    // Client mode is forced here.
    engine.setUseClientMode(true);
    engine.setEnabledProtocols(withoutSslProtocols(engine.getEnabledProtocols()));
  }
}

package net.jalvovia.util;

import app.prefs.Diagnostics;
import app.prefs.PlatformFlags;
import app.prefs.Transform;
import app.logging.LoggerProvider;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.slf4j.Logger;

/**
 * Provides a shared logic for socket connection, with hooks for implementation-specific handling.
 */
public class SocketConnector {

  public static abstract class ConnectHooks {
    /**
     * Lets clients prepare a non-null socket for connection.
     */
    public abstract void prepareSocket(SSLSocket sock, String host);

    /**
     * Resolve the address[es] for a host, injectable for mocks or caching. The default
     * implementation defers to InetAddress.getAllByName().
     */
    public InetAddress[] resolveAddresses(String host) throws UnknownHostException {
      return InetAddress.getAllByName(host);
    }

    /**
     * Return whether a socket is usable, for checks prior to incurring the full TLS handshake. This
     * should be used conservatively.
     */
    public abstract boolean isUsable(Socket sock);

    /**
     * Return a reasonable {@link InetSocketAddress} for a socket + host + port.
     */
    public abstract InetSocketAddress toSocketAddress(Socket sock,
                                                      String ip,
                                                      int port)
        throws UnknownHostException;
  }

  public static final Logger LOG =
      LoggerProvider.INSTANCE.loggerFactory.getLogger(SocketConnector.class.getSimpleName());

  /**
   * A negative timeout means no explicit timeout is set. For an SSLSocket, getSession triggers the
   * handshake, and the verifier then checks the result; a failure throws SSLHandshakeException.
   * The caller closes the socket on failure.
   */
  public static void connectAndVerify(Socket sck,
                                      String host,
                                      InetSocketAddress address,
                                      int connectTimeoutMs,
                                      int readTimeoutMs,
                                      HostnameVerifier verifier,
                                      Transform<SSLSocket, Boolean> socketPreVerifier)
      throws IOException {
    if (readTimeoutMs >= 0) {
      sck.setSoTimeout(readTimeoutMs);
    }
    if (connectTimeoutMs >= 0) {
      sck.connect(address, connectTimeoutMs);
    } else {
      sck.connect(address);
    }

    if (sck instanceof SSLSocket) {
      final SSLSocket sslSock = (SSLSocket) sck;
      if (socketPreVerifier != null && !socketPreVerifier.func(sslSock)) {
        final SSLSession session = sslSock.getSession();
        throw new SSLHandshakeException("Invalid hostname, got=" + session.getPeerHost() +
            " expected=" + host);
      }

      final SSLSession session = sslSock.getSession();
      final boolean isValid = verifier.verify(host, session);
      if (!isValid) {
        LOG.warn("Hostname mismatch: {} {}", host, session.getPeerCertificates());
        throw new SSLHandshakeException("Invalid hostname, got=" + session.getPeerHost() +
            " expected=" + host);
      }
      if (LOG.isInfoEnabled()) {
        LOG.info("Hostname verified: {} {}", host, session.getPeerCertificates());
      }
    }
    // Reading available() here can throw, even though the socket is already verified.
    if (LOG.isDebugEnabled()) {
      LOG.debug("socket: ports={}/{} bound={} closed={} connected={} shutdown={} " +
          "available={}", sck.getLocalPort(), sck.getPort(), sck.isBound(), sck.isClosed(),
          sck.isConnected(), sck.isInputShutdown(), sck.getInputStream().available());
    }
  }

  /**
   * Connects a socket to a specified host and makes it verified and ready for operation.
   *
   * @param host hostname to connect to
   * @param port port to connect to
   * @param isSecure whether the channel must be secure
   * @param connectTimeoutMs optional timeout for connect, in milliseconds
   * @param readTimeoutMs optional timeout for read, in milliseconds
   * @param callback hooks used to resolve, prepare and address the socket
   * @return the socket, connected and verified as ready for operation
   * @throws IOException if the channel was not connectable for any reason
   */
  public static Socket connect(final String host,
                               final int port,
                               final boolean isSecure,
                               final int connectTimeoutMs,
                               final int readTimeoutMs,
                               final ConnectHooks callback)
      throws IOException {
    // Each resolved address is tried in order. The first that connects and verifies wins; a failed
    // socket is closed, and the last error is rethrown if none succeeds.
    final InetAddress[] addresses = callback.resolveAddresses(host);

    Socket sck = null;
    IOException last = null;
    // No pin lookup is given, so verification rests on the leaf certificate matching the host.
    HostnameVerifier verifier = new CertVerifier(host, null);
    for (final InetAddress address : addresses) {
      try {
        sck = isSecure ? SslClient.newSslSocket() : new Socket();
        if (isSecure) {
          callback.prepareSocket((SSLSocket) sck, host);
        }
        final InetSocketAddress resolved = callback.toSocketAddress(
            sck, address.getHostAddress(), port);
        connectAndVerify(sck, host, resolved,
            connectTimeoutMs, readTimeoutMs, verifier, null);
        break;
      } catch (IOException e) {
        last = e;
        if (sck != null) {
          sck.close();
          sck = null;
        }
        continue;
      }
    }
    if (sck == null) {
      // An empty address list leaves last null, so a generic IOException is thrown instead.
      throw last == null ? new IOException("Unable to connect socket: host=" + host + ":" + port)
          : last;
    }
    return sck;
  }

  /**
   * Implements a hostname verifier which checks the peer certificates against the hostname and,
   * if a pin lookup is given, against the pinned SHA-256 public key hashes.
   */
  public static class CertVerifier implements HostnameVerifier {

    public final Transform<String, Set<String>> pinLookup;
    public final String hostname;

    /**
     * The hostname is trimmed and lowercased once here. A null hostname throws here.
     */
    public CertVerifier(String hostname, Transform<String, Set<String>> pinLookup) {
      Diagnostics.assertWithMessage(pinLookup == null || !PlatformFlags.isJ2objc(),
          "this cert fingerprint verification is not used on iOS (see #3227)");
      this.hostname = hostname.trim().toLowerCase();
      this.pinLookup = pinLookup;
    }

    /**
     * The passed hostname is ignored in favour of the one fixed at construction. The finally block
     * logs when an unchecked exception escapes, because verified is then still null.
     */
    @Override
    public boolean verify(String s, SSLSession session) {
      Boolean verified = null;
      try {
        verified = SslClient.matchesPinnedKey(hostname,
            pinLookup == null ? null : pinLookup.func(hostname),
            session.getPeerCertificates());
        if (verified) {
          LOG.info("Verified hostname: {}", hostname);
        }
        return verified;
      } catch (SSLException e) {
        LOG.error("Verification failed for hostname: " + hostname, e);
        verified = false;
        return false;
      } finally {
        if (verified == null) {
          LOG.error("Verification failed for hostname: {}", hostname);
        }
      }
    }

    public boolean verifyConnection(final HttpsURLConnection conn) {
      Boolean verified = null;
      try {
        verified = SslClient.matchesPinnedKey(hostname,
            pinLookup == null ? null : pinLookup.func(hostname),
            conn.getServerCertificates());
        if (verified) {
          LOG.info("Verified hostname: {}", hostname);
        }
        return verified;
      } catch (SSLException e) {
        LOG.error("Verification failed for hostname: " + hostname, e);
        verified = false;
        return false;
      } finally {
        if (verified == null) {
          LOG.error("Verification failed for hostname: {}", hostname);
        }
      }
    }
  }
}

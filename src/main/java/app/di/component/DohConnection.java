/*
 * Sends DNS queries over HTTPS through an OkHttp client that start builds once and then reuses.
 * Each socket the client opens is registered with the connection controller and protected by the
 * socket manager before use. Responses arrive in an OkHttp callback, which passes the status code,
 * a ResponseWrapper and the body bytes to the static handleResponse. handleResponse updates the
 * error state, hands the body to the resolver and the DnsResponseHandler listener, and decides
 * when the connection counts as running. Request headers come from the DNS config plus an auth
 * header from the resolver, and both depend on the requestBuilder that start creates.
 */
package app.di.component;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.DnsProtocolConfig;

import app.cache.CompressionProxyState;
import net.rallaro.channel.SocketManager;
import app.dns2.AbstractDohHandler;
import app.dns2.DnsHost;
import app.dns2.DnsResponseHandler;
import app.dns2.HandlerListener;
import app.dns2.HttpDnsConnection;
import app.cache.forwarding.ConnectionController;
import app.cache.forwarding.ProxySession;
import app.net.socket.SocketHandle;
import app.net.api.HttpConnection;
import app.net.callbacks.Headers;
import app.prefs.Diagnostics;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.cache.error.WrappedException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;
import javax.net.ssl.SSLHandshakeException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Handshake;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

public class DohConnection extends HttpDnsConnection {

  public  final SocketManager socketProtector;
  public OkHttpClient httpClient;
  public Callback responseCallback;
  public Request.Builder requestBuilder;
  public MediaType contentType;
  public ConnectionController connector;

  public DohConnection(InetSocketAddress localAddress, InetSocketAddress remoteAddress,
      ConnectionType connectionType, HandlerListener listener, DnsHost resolver,
      ConnectionController connector, CompressionProxyState cps, DnsProtocolConfig dnsConfig,
      HttpConnection resolverHttp, PreferencesApi settings, ProxySession proxy,
      SocketManager socketProtector) {
    super(localAddress,remoteAddress, connectionType, listener, resolver,
        cps, dnsConfig,resolverHttp, settings, proxy);
    // MediaType.get parses the configured content type string; the assertion below checks that the
    // parsed form prints back identical to that string.
    contentType = MediaType.get(dnsConfig.getContentType());
    // Ensure internally consistent
    Diagnostics.assertTrue(contentType.toString().equals(dnsConfig.getContentType()));

    this.connector = connector;
    this.socketProtector = socketProtector;
  }

  /**
   * Handles a DOH response; a dev option may override the response code.
   */
  public static void handleResponse(DohConnection doh, int okHttpCode,
      HttpConnection.Marker marker, byte[] data)
      throws IOException {

    // A nonzero simulate-error preference replaces the real status. Setting it to 500, for
    // example, sends a real 200 reply down the failure branch, while zero leaves the real code in
    // place.
    int fakeDohCode = doh.timer.getInt(PrefKey.DNS_HANDLER_SIMULATE_ERROR_CODE);
    if (fakeDohCode != 0) {
      okHttpCode = fakeDohCode;
    }

    if (okHttpCode == 200) {

      // On success the error state is cleared and the resolver reset, but only while isHealthy
      // returns true.
      if (doh.isHealthy()) {
        doh.setErrorState(false, null);
        if (null != doh.resolver) {
          doh.resolver.reset();
        }
      }

      // A 200 must carry a body. ByteBuffer.wrap shares the array, so the resolver and the
      // listener read the same bytes without a copy.
      Diagnostics.assertTrue(data != null);
      ByteBuffer buf = ByteBuffer.wrap(data);
      {
        HandlerListener listener = doh.listener;
        InetSocketAddress localAddress = doh.localAddress;
        final InetSocketAddress remoteAddress = doh.remoteAddress;
        // The resolver sees the body first, and its boolean result is passed to the listener as
        // the reset flag. That flag is false when there is no resolver.
        final boolean reset = null != doh.resolver && doh.resolver.writeTo(marker, buf);
        ((DnsResponseHandler) listener).handleResponse(doh, localAddress, remoteAddress, buf, reset);
      }

      if (!doh.running)
      // Marked as not running until both a response received and
      // any auth header IDs are ready
      {
        // running is set only after a 200 arrives. If the resolver is ready but has no ID yet, the
        // connection stays not running until a later 200 finds the ID present.
        if (doh.isResolverReady() && doh.resolver.getId() == null) {
          doh.logger.warn("Expected auth header, waiting for authentication completion, not running");
        }
        else {
          doh.logger.warn("DOH: {} now running", doh.connectionType);
          doh.running = true;
        }
      }
    }
    else {
      // A 401 with a ready resolver is treated as an auth failure. The code goes to
      // resolver.setTimeout, and with debug enabled the response Content-Type is logged through
      // the ResponseWrapper cast.
      if (doh.isResolverReady() && okHttpCode == 401) {
        doh.logger.warn("DOH: {} auth failure {}\n{}", doh.connectionType, okHttpCode,
            (Diagnostics.debugEnabled
                ? ((ResponseWrapper) marker).response.header(Headers.HeaderName.CONTENT_TYPE.headerName)
                : ""));
        doh.resolver.setTimeout(okHttpCode);
      }
      else if (doh.isHealthy()) {
        doh.logger.info("Another invalid response {}", okHttpCode);
      }
      else {
        doh.logger.warn("Invalid response {}", okHttpCode);
      }
      // Every non-200 outcome ends in the error state, whichever message was logged.
      doh.setErrorState(true, null);
    }
  }

  @Override
  public synchronized boolean start() {

    // The client is built only on the first call; later calls skip this block and return true.
    // synchronized keeps two threads from building two clients.
    if (this.httpClient == null) {
      List<Protocol> protocols = new ArrayList<>();
      protocols.add(Protocol.HTTP_2);
      protocols.add(Protocol.HTTP_1_1);

      // HTTP/2 is listed first so it is preferred, with HTTP/1.1 as the fallback that OkHttp
      // requires alongside it.
      OkHttpClient.Builder builder = new OkHttpClient().newBuilder()
    		  .pingInterval(5, TimeUnit.SECONDS)
    		  .protocols(protocols)
              .socketFactory(new SocketFactory() {


        @Override
        public Socket createSocket(String host, int port) {
          return null;
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) {
          return null;
        }

        @Override
        public Socket createSocket(InetAddress host, int port) {
          return null;
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress,
            int localPort) {
          return null;
        }

        // Protection runs inside an assertion, so its result is checked only through Diagnostics.
        // The socket is returned unconnected for OkHttp to connect.
        @Override
        public Socket createSocket() {

          // Register the socket with the connection controller and protect it from the VPN
          final Socket socket = new Socket();
          SocketHandle handle = new SocketHandle(socket);
          DohConnection.this.connector.tryConnect( handle, connectionType, localAddress.getPort());
          Diagnostics.assertTrue(DohConnection.this.socketProtector.protectSocket(socket));

          return socket;
        }
      });

      // Without a resolver, or when it throws WrappedException, the builder keeps OkHttp's default
      // hostname verifier.
      if (null != this.resolver) {
        try {
          builder.hostnameVerifier(this.resolver.getHostnameVerifier(this.dnsConfig.getServer()));
        }
        catch (WrappedException ignored) {
        }
      }

      // This later call replaces the 5-second ping interval set above, so the built client pings
      // every 60 seconds.
      builder.pingInterval(60, TimeUnit.SECONDS);

      this.httpClient = builder.build();
      // A network failure sets the error state with its exception, while any received response,
      // whatever its code, goes through handleResponse.
      this.responseCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
          logger.warn("DOH: Failed okhttp response", e);
          DohConnection.this.setErrorState(true, e);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {

          // TESTING: dev option to simulate a handshake exception
          if (timer.getBoolean(PrefKey.SIMULATE_DOH_SSL_HANDSHAKE_EXCEPTION)) {
            IOException e = new SSLHandshakeException("Dev option set to simulate DOH exception SSLV3_ALERT_CLOSE_NOTIFY");
            logger
                .warn("SIMULATE_DOH_SSL_HANDSHAKE_EXCEPTION call={}, e={}", call.request().body().toString(), e.getMessage());
            DohConnection.this.setErrorState(true, e);
            return;
          }

          if (logger.isDebugEnabled()) {
            Handshake tls = response.handshake();
            if (null != tls) {
              logger.trace("DOH: handshake tlsVersion: {}, cipherSuite: {}", tls.tlsVersion(),
                  tls.cipherSuite());
            }
          }
          // Debug logging response protocol
          if (Protocol.HTTP_2 != response.protocol()) {
            logger.info("DOH: got {} response", response.protocol());
          }
          // The body is read fully into a byte array before handling, and the finally closes the
          // response even if handleResponse throws.
          try {
            DohConnection.handleResponse(DohConnection.this, response.code(),
                new ResponseWrapper(response), response.body().bytes());
          }
          finally {
            response.close();
          }
        }
      };

      // The builder targets serverUrl and gets the config headers before the auth header. Only the
      // auth header's own name is removed and re-added later.
      this.requestBuilder = new Request.Builder().url(this.serverUrl);
      this.addHeaders();

      this.applyAuthHeader();

      this.closing = true;
    }

    return true;
  }

  /**
   * When the resolver is ready, its ID becomes the value of the header named by getUserAgent,
   * replacing any earlier value. With no ID yet, running is cleared so handleResponse waits for
   * it; a resolver that is not ready changes nothing.
   */
  public final void applyAuthHeader() {
    if (this.isResolverReady()) {
      String id = this.resolver.getId();
      if (id != null) {
        this.requestBuilder.removeHeader(this.resolver.getUserAgent());
        this.requestBuilder.addHeader(this.resolver.getUserAgent(), id);
      }
      else {
        this.logger.warn("Expected auth header, waiting for authentication completion");
        this.running = false;
      }
    }
  }

  /**
   * Requires start to have created requestBuilder. The DohHeaders map is built lazily from
   * dnsConfig while holding its lock; the entry set is taken inside the lock, but headers are
   * added to the builder outside it.
   */
  public final void addHeaders() {
    Diagnostics.assertTrue(this.requestBuilder != null);
    Set<Map.Entry<String, String>> entries;
    synchronized (this.dnsConfig) {
      if (this.headers == null) {
        this.headers = new AbstractDohHandler.DohHeaders(this.dnsConfig);
      }
      entries = this.headers.values.entrySet();
    }
    for (Map.Entry<String, String> entry : entries) {
      this.requestBuilder.addHeader(entry.getKey(), entry.getValue());
    }
  }

}

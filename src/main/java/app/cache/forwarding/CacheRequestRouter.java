/*
 * Routes each incoming HTTP request either to a plain pass-through exchange or to a cache-backed
 * exchange. The choice depends on the cache engine settings, the network policy, debugMode and the
 * flags of the cache entry that checkInCache2 opens. Client connections and request handlers are
 * pooled in concurrent queues: acquireConnection and recycle share one pool, and
 * obtainRequestHandler and recycleHandler share the other. The router also keeps state that other
 * callers read later: handleRequest refreshes serverQuotaActive for incrementServerBytes, and
 * handleDcpError clears tryDcpEnable for isForwardingAllowed. Cache routing needs cacheEngine,
 * which getCacheEngine opens lazily.
 */
package app.cache.forwarding;

import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.cache.CacheManager;
import app.cache.error.CodedDetailException;
import app.cache.error.CodedException;
import app.cache.error.WrappedException;
import app.bandwidth.HandlerContext;
import app.bandwidth.HandlerType;
import app.bandwidth.Response2;
import f.g.k.cacheentry.AbstractCacheListener;
import f.g.k.opencache.OpenCacheRequest;
import app.cache.manager.ConnectionStateListener;
import app.cache.manager.ProxyControlBase;
import app.cache.manager.SessionComponents;
import app.cache.manager.StatusReporter;
import app.cache.usage.AgentSettingsStore;
import app.cache.usage.CacheService2;
import app.di.ProxyController;
import app.logging.LoggerProvider;
import app.net.callbacks.Headers;
import app.net.callbacks.HttpRequest;
import app.prefs.CacheMode2;
import app.prefs.NetworkPolicy;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.paths.AppPaths;
import app.setup.auth.JsonUtils;
import f.g.q.client.ClientInfo;
import app.util.FormatHelper;
import auth.proxy.ClientAuthSource;
import auth.proxy.DcpAuthContext;
import net.rallaro.channel.ChannelContext;
import net.rallaro.channel.Selectable;
import net.rallaro.channel.SocketManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.SocketChannel;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

public class CacheRequestRouter implements ExchangeMarker, Marker, Tag2 {

  public static final Logger logger =
          LoggerProvider.INSTANCE.loggerFactory.getLogger(CacheRequestRouter.class.getSimpleName());

  /**
   * Cache mode override for debugging.
   */
  public static CacheMode2 debugMode = CacheMode2.NORMAL;
  /**
   * Pool of closed client connections, refilled by recycle and drained by acquireConnection; both
   * sides lock on the queue itself around the add or poll.
   */
  public final Queue<ClientConnection> idleConnectionHandlers = new ConcurrentLinkedQueue<>();
  /**
   * Pool of idle PassThroughHandler instances, drained by obtainRequestHandler and refilled by
   * recycleHandler, which refuses to add a handler that is already queued.
   */
  public final Queue<PassThroughHandler> idleRequestHandlers = new ConcurrentLinkedQueue<>();
  /**
   * Filled and emptied only while debug logging is enabled, so it serves the debug dump in
   * handleRequest and is not a full count of live handlers.
   */
  public final Queue<Exchange> deployedRequestHandlers = new ConcurrentLinkedQueue<>();

  /**
   * Incremented before use, so the first connection created gets id 1.
   */
  public final AtomicInteger connectionIdCounter = new AtomicInteger();
  /**
   * Counts PassThroughHandler instances newly built by obtainRequestHandler; reused handlers do
   * not raise it.
   */
  public final AtomicInteger handlerCounter = new AtomicInteger();

  /**
   * Cleared by handleDcpError on every counted error and read by isForwardingAllowed.
   */
  public final AtomicBoolean tryDcpEnable = new AtomicBoolean(false);
  /**
   * Raised once per CodedException that is not a CodedDetailException; handleDcpError starts a
   * backoff once it passes the configured threshold.
   */
  public final AtomicLong consecutiveDcpErrors = new AtomicLong(0);
  /**
   * When this set is non-empty, acquireConnection compares the current URL from config against it
   * on each call.
   */
  public final ConcurrentSkipListSet<String> appHosts = new ConcurrentSkipListSet<>();

  /**
   * Hosts added through addAlternateHosts; logHostLists passes this set to config.setBlockedHosts.
   */
  public final HashSet<String> whiteList = new HashSet<>();

  /**
   * Replaced in full on each setBlacklistedHosts call; any host listed here is also removed from
   * whiteList.
   */
  public final HashSet<String> blackList = new HashSet<>();

  public final ProxySession config;
  public final SocketManager selectorProvider;

  public final StatusReporter connectionFactory;

  public final AgentSettingsStore timer;

  public final CacheService2 scheduler;

  public final PreferencesApi preferences;

  public final NetworkPolicy cachePolicy;

  public final ConnectionController statsProvider;

  public SessionComponents proxySettings;

  public final ClientInfo metrics;

  public final ProxyController tunnelFactory;
  public final ConnectionStateListener fileTracker;

  public AbstractCacheListener cacheSettings;

  public final ProxyControlBase dataLogger;
  /**
   * Stays null until getCacheEngine opens it successfully; obtainRequestHandler then passes a null
   * cache to new handlers.
   */
  public HandlerContext cacheEngine;
  /**
   * Guards dcpBackoffUntil.
   */
  public final Object lock = new Object();
  /**
   * Wall-clock millisecond time at which the DCP backoff ends; 0 means no backoff is set, and
   * handleDcpError writes it only while holding lock.
   */
  public long dcpBackoffUntil = 0;
  /**
   * Recomputed on every handleRequest call from the stored quota and read by incrementServerBytes.
   */
  public boolean serverQuotaActive = false;
  public boolean active = true;
  public boolean debugForwarding;
  public ClientAuthSource socketFactory;

  public CacheRequestRouter(
      SocketManager selectorProvider,
      StatusReporter connectionFactory,
      ProxySession config,
      AgentSettingsStore timer,
      NetworkPolicy cachePolicy,
      ConnectionController statsProvider,
      SessionComponents proxySettings,
      ClientInfo metrics,
      ConnectionStateListener fileTracker,
      AbstractCacheListener cacheSettings,
      ProxyControlBase dataLogger,
      ClientAuthSource socketFactory,
      ProxyController tunnelFactory) {
    this.config = config;
    this.selectorProvider = selectorProvider;
    this.connectionFactory = connectionFactory;
    this.timer = timer;
    // scheduler and preferences are not constructor arguments; they are taken from the session
    // config.
    this.scheduler = config.getRequestContext();
    this.preferences = config.getSession();
    this.cachePolicy = cachePolicy;
    this.statsProvider = statsProvider;
    this.proxySettings = proxySettings;
    this.metrics = metrics;
    this.tunnelFactory = tunnelFactory;
    this.fileTracker = fileTracker;
    this.cacheSettings = cacheSettings;
    this.dataLogger = dataLogger;
    this.socketFactory = socketFactory;
  }

  /**
   * Check the cached http responses.
   *
   * @throws Throwable on failure
   */
  public Response2 checkInCache2(HttpRequest request) throws Throwable {

    if (logger.isDebugEnabled()) {
      logger.debug("checkInCache() BEGIN: ");
    }

    // fullUrl may be absolute or only a path, and the block below handles both.
    String requestUri = request.requestLine.fullUrl;

    URL targetUrl;

    if (logger.isDebugEnabled()) {
      logger.debug("checkInCache() URI: " + requestUri);
    }

    // Relative URIs are resolved against the Host header
    try {
      if (requestUri.startsWith("/")) {
        throw new MalformedURLException("Not fully qualified URL");
      }
      targetUrl = new URL(requestUri);
    } catch (MalformedURLException e) {
      String hostName = request.headers.getFirstValue(Headers.HeaderName.HOST);
      if (hostName != null) {
        targetUrl = new URL("http://" + hostName + requestUri);
      } else {
        throw new MalformedURLException("No host for URL");
      }
    }

    if (logger.isDebugEnabled()) {
      logger.debug("targetUrl=" + targetUrl);
    }

    // URL.getPort returns -1 when the URL has no explicit port, so 80 is used for any scheme in
    // that case.
    int port = targetUrl.getPort();
    if (port < 0) {
      port = 80;
    }

    long connectionHandle =
        this.cacheEngine.openFileSize(targetUrl.getHost(), port, null, null);

    if (logger.isDebugEnabled()) {
      logger.debug(
              "checkInCache() connectionHandle = "
                      + connectionHandle
                      + " URI: "
                      + targetUrl);
    }

    long cacheHandle;
    // getAndIncrement gives every lookup a distinct cache handle; the value before the increment
    // is the one used.
    cacheHandle = this.cacheEngine.getCache().lastUpdate.getAndIncrement();

    if (logger.isDebugEnabled()) {
      logger.debug("checkInCache() cacheHandle = " + cacheHandle + " URI: " + targetUrl);
    }

    // Bundles both handles, the URL, the raw headers and the request body; the flags on the
    // returned Response2 drive the branch taken in handleRequest.
    OpenCacheRequest openRequest =
        new OpenCacheRequest(
                cacheHandle,
                connectionHandle,
                targetUrl.toString(),
            null,
            null,
                request.getHeaders(),
                request.getBytes2(),
            0);

    Response2 openCacheResponse = this.cacheEngine.handleRequest(openRequest);

    if (logger.isDebugEnabled()) {
      logger.debug("END: checkInCache");
    }

    return openCacheResponse;
  }

  public RequestObservable attachObserver(RequestObservable handler) {
    // Attach a transfer observer only when enabled in the session settings
    if (JsonUtils.isLanriLixEnabled(this.config.getSession())) {
      // The observer is given the retry callback from statsProvider and is added to the handler
      // that the caller passes in; the same handler is returned, so the call can be chained.
      handler.addObserver(new TransferObserver(this.statsProvider.getRetryCallback()));
    }
    return handler;
  }

  /**
   * Handle forwarding error.
   *
   * @param ex exception
   */
  public void handleDcpError(CodedException ex) {
    // A CodedDetailException is ignored entirely: nothing is counted, no backoff is set and
    // tryDcpEnable is left as it is.
    if (!(ex instanceof CodedDetailException)) {
      PreferencesApi preferences = this.preferences;
      // The DCP config is looked up again for the current connection on each error, so threshold
      // and backoff follow the active network.
      DataCompressionProxyForwardingConfig dcpForwardingConfig =
          this.config
              .getCompressionProxyManager()
              .getDcpConfig(
                  this.config.getCurrentConnectionInfo(), preferences, this.config.getStreamFactory());

      long consecutiveErrors = this.consecutiveDcpErrors.incrementAndGet();

      logger.debug("Disabling DCP, consecutiveDcpErrors={}", consecutiveErrors);

      // Backoff begins only when the streak is above the threshold; e.g. with a threshold of 3,
      // the fourth error in a row triggers it.
      if (consecutiveErrors > dcpForwardingConfig.getConsecutiveErrorsForBackoff()) {
        if (logger.isDebugEnabled()) {
          logger.debug("Disabling DCP, consecutiveDcpErrors=" + consecutiveErrors);
        }
        // Only the first backoff time is kept
        synchronized (this.lock) {
          if (dcpBackoffUntil == 0) {
            // Backoff end = now + configured backoff in ms; a later error does not extend it while
            // the value is non-zero.
            dcpBackoffUntil =
                System.currentTimeMillis()
                    + dcpForwardingConfig.getForwardingErrorBackoffMS();
          }
        }

        logger.info(
            "DCP forwarding disabled: streak={} until={}",
            consecutiveErrors,
            dcpBackoffUntil);
        // Keep-alive is turned off only after the threshold has been passed.
        this.config.setKeepAlive(false);
      }
      // Runs for every counted error, even below the threshold, so a single error stops
      // isForwardingAllowed from returning true through this flag.
      this.tryDcpEnable.set(false);
      if (logger.isDebugEnabled()) {
        logger.debug("tryDcpEnable=false");
      }
    }
  }

  /**
   * Obtain the client connection from the pool.
   *
   * @param clientChannel client
   * @param selectionKey socket
   */
  public Selectable acquireConnection(SocketChannel clientChannel, ChannelContext selectionKey) {
    // The app-host check only has logging side effects; it never stops a connection from being
    // handed out.
    boolean appHostsPresent = !this.appHosts.isEmpty();
    if (appHostsPresent) {
      try {
        String currentlyActiveApp = this.config.getCurrentUrl();
        if (this.appHosts.contains(currentlyActiveApp)) {
          this.config.logMessage(currentlyActiveApp);
        }
      } catch (WrappedException e) {
        // A failure to read the current URL is only logged.
        logger.info(FormatHelper.format("Unable to detect f/g app: ").append(e.getMessage()).toString());
      }
    }

    ClientConnection connectionHandler;
    // The lock matches the one taken in recycle, so polling and adding the same pool never
    // overlap.
    synchronized (this.idleConnectionHandlers) {
      connectionHandler = this.idleConnectionHandlers.poll();
    }

    // If the pool is empty, a new connection is built with the next id and a fresh auth context;
    // the router itself is passed in two argument positions.
    if (connectionHandler == null) {
      DcpAuthContext authenticationContext =
          new DcpAuthContext(
              this.socketFactory, this.config.getCompressionProxyManager());

      connectionHandler =
          new ClientConnection(
              this.connectionIdCounter.incrementAndGet(),
              this.config,
              this,
              this.selectorProvider,
              this,
              this.scheduler,
              this.statsProvider,
              selectionKey,
              authenticationContext,
              this.dataLogger);
      if (logger.isInfoEnabled()) {
        logger.info("Created: " + connectionHandler);
      }
    } else {
      if (logger.isInfoEnabled()) {
        logger.info("Using: " + connectionHandler);
      }
    }

    // reset runs on new and reused connections alike, before the new client channel is attached.
    connectionHandler.reset();

    connectionHandler.clientChannel = clientChannel;
    try {
      // The channel is switched to non-blocking mode; an IOException here is only printed, and the
      // connection is still returned.
      clientChannel.configureBlocking(false);
      connectionHandler.clientChannel.socket().getPort();
    } catch (IOException e) {
      e.printStackTrace();
    }
    // The tracker's listener is replaced by the connection just acquired.
    this.config.getTracker().setListener(connectionHandler);
    return connectionHandler;
  }

  /** Returns a closed client connection to the idle pool, where acquireConnection reuses it. */
  @Override
  public void recycle(ClientConnection connection) {
    synchronized (this.idleConnectionHandlers) {
      this.idleConnectionHandlers.add(connection);
    }
  }

  /**
   * Handle Request, entry point for all other forwarding routers.
   *
   * @param hostString host
   * @param request request
   * @param streamId stream id
   */
  public Exchange handleRequest(String hostString, HttpRequest request, int streamId) {

    // The whole diagnostic dump runs only when debug logging is on and a request is present.
    if ((logger.isDebugEnabled()) && (request != null)) {
      FormatHelper.logDebug(
              FormatHelper.format("REQUEST_URL:")
                      .append(request.headers.getFirstValue(Headers.HeaderName.HOST)),
              request.requestLine.path, logger);

      CacheManager cacheIndex = this.cacheEngine.getIndex();
      Objects.requireNonNull(cacheIndex);
      if (CacheManager.log.isDebugEnabled()) {
        ArrayList<String> cacheWaitSet = new ArrayList<>();
        // The index's wait set is locked while its handles are copied out as hex strings for the
        // log line.
        synchronized (cacheIndex.noCacheKeys) {
          for (Long waitingHandle : cacheIndex.noCacheKeys) {
            cacheWaitSet.add(Long.toHexString(waitingHandle.longValue()));
          }
        }
        CacheManager.log.debug("Cache Wait Set: " + cacheWaitSet);
      }
      logger.debug(
              FormatHelper.format(
                              "passHandlers: created (")
                      .append(this.handlerCounter.get())
                      .append(") in Queue (")
                      .append(this.idleRequestHandlers.size())
                      .append(")  deployedRequestHandlers: (")
                      .append(deployedRequestHandlers.size())
                      .append(")  deployed handlers: ")
                      .append(Arrays.toString(this.deployedRequestHandlers.toArray(new Exchange[0])))
                      .toString());
    }

    // If the quota cannot be read, it stays 0, which turns quota handling off for this request.
    long quotaRemaining = 0;
    try {
      quotaRemaining = this.config.getSocketSettings().getQuotaRemaining();
    } catch (SQLException e) {
      logger.warn("Error getting server quota remaining", e);
    }
    this.serverQuotaActive = quotaRemaining > 0;

    if (this.serverQuotaActive) {
      logger.debug("Server quota in effect, quotaRemaining={}", quotaRemaining);
    }

    // Check if the server quota has expired
    if (this.serverQuotaActive) {
      PreferencesApi preferences = this.preferences;
      PrefKey prefKey = PrefKey.SERVER_QUOTA_EXPIRATION_DATE;
      long expirationDate = preferences.getLong(prefKey);
      long now = System.currentTimeMillis();

      logger.debug(
          "handleServerQuotaExpiration: expirationDate={} now={}", expirationDate, now);

      // An expiration date of 0 means none is set. Once the date has passed, the remaining quota
      // is read again, the preference and stored quota are zeroed, and the old amount goes to
      // recordBytes; e.g. 500 remaining at expiry leads to recordBytes(500).
      if (expirationDate != 0 && expirationDate <= now) {
        try {
          quotaRemaining = this.config.getSocketSettings().getQuotaRemaining();
          this.preferences.setLong(prefKey, 0);
          this.config.getSocketSettings().setQuotaRemaining(0L);
          this.config.recordBytes(quotaRemaining);
        } catch (SQLException e) {
          logger.error("Unable to update server quota", e);
        }
      }
    }

    // PASSTHROUGH_ONLY skips any cache lookup, but only after the quota work above has run.
    if (debugMode == CacheMode2.PASSTHROUGH_ONLY) {
      return passThrough(request, "DebugMode.PASSTHROUGH_ONLY");
    }

    Response2 openCacheResponse = null;

    Headers headers = null;
    if (request != null) {
      headers = request.headers;
    }

    // True only when the request, its request line and its headers are all present; no request
    // body is examined.
    boolean hasRequestBody = false;
    if ((request != null)
            && (request.requestLine != null)
            && (headers != null)) {
      hasRequestBody = true;
    }

    // Stays "" unless the check above passes; otherwise it is Host plus path, e.g. Host "h" and
    // path "/x" give "h/x", which the asset-path test below searches.
    String requestUri = "";
    if (hasRequestBody) {
      String host = headers.getFirstValue(Headers.HeaderName.HOST);
      String path = request.requestLine.path;
      requestUri = host + path;
    }

    // Because && binds tighter than ||, a URI containing the asset cache path enters the cache
    // branch even when the engine is null or caching is disabled; removeRule is called only when
    // the engine and settings checks pass.
    HandlerContext cacheEngine = this.cacheEngine;
    // Caching applies when enabled and allowed by policy, or always for asset paths
    if ((cacheEngine != null)
            && (cacheEngine.getSettings() != null)
            && !cacheEngine.getSettings().cachingDisabled
            && this.cachePolicy.removeRule(streamId, hostString, request)
            || requestUri.contains(HandlerType.ASSETS.cachePath)) {

      if (hasRequestBody && (request != null)) {
        // CONNECT tunnels and upgraded connections always go straight to pass-through, before any
        // cache lookup.
        if (request.requestLine.method.equalsIgnoreCase("CONNECT")) {
          return passThrough(request, "METHOD_CONNECT");
        }
        if ("upgrade"
            .equalsIgnoreCase(headers.getFirstValue(Headers.HeaderName.CONNECTION))) {
          return passThrough(request, "CONNECTION_UPGRADE");
        }

        // Any failure in the lookup is logged and leaves openCacheResponse null, which sends the
        // request to pass-through below.
        try {
          openCacheResponse = this.checkInCache2(request);
        } catch (Throwable e) {
          try {
            logger.error("CheckInCache ERROR Failed for URL " + request.requestLine.fullUrl, e);
          } catch (NullPointerException npe) {
            logger.error("CheckInCache ERROR failed", e);
          }
        }

        // Removing the conditional headers makes every request that is forwarded from here on
        // unconditional, whichever branch is taken.
        headers.removeHeader(Headers.HeaderName.IF_NONE_MATCH);
        headers.removeHeader(Headers.HeaderName.IF_MODIFIED_SINCE);

        if (openCacheResponse == null) {
          return passThrough(request, "openCacheResponse == null");
        }

        // A request carrying MOBO_NO_STORE skips the flag checks and goes to handleCacheRequest.
        if (headers.getFirstValue(Headers.HeaderName.MOBO_NO_STORE) != null) {
          return handleCacheRequest(
                  openCacheResponse,
                  request,
                  FormatHelper.format("Contains header: ").append(Headers.HeaderName.MOBO_NO_STORE.headerName).toString());
        }

        // WRITE_TO_CACHE forces a cache write whatever the entry flags say.
        if (debugMode == CacheMode2.WRITE_TO_CACHE) {
          return writeToCache(request, openCacheResponse);
        }

        // READ_FROM_CACHE returns here in both cases, so this mode never reaches the flag branches
        // below.
        if (debugMode == CacheMode2.READ_FROM_CACHE) {
          if (openCacheResponse.modified) {
            return serveFromCache(request, openCacheResponse);
          }

          return handleCacheRequest(
                  openCacheResponse, request, "DebugMode.READ_FROM_CACHE & !CacheResponseExists");
        }
        // The flag table is: modified, notFound and not cached go to serveFromCache; modified,
        // notFound, a body and cached go to CachedExchange; notFound, no body and cached go to
        // writeToCache; anything else goes to handleCacheRequest with the "DEFAULT" label.
        if (openCacheResponse.modified
                && openCacheResponse.notFound
                && !openCacheResponse.cached) {

          if (logger.isDebugEnabled()) {

            FormatHelper.logDebug(
                FormatHelper.format(
                        "Cache HIT Using ServeFromCacheHandler:  cacheHandle: ")
                        .append(Long.toHexString(openCacheResponse.expires))
                        .append(" URL: ")
                        .append(request.requestLine.fullUrl)
                        .append(" body file: "),
                openCacheResponse.body,
                logger);
          }

          return serveFromCache(request, openCacheResponse);
        } else if (openCacheResponse.modified
                && openCacheResponse.notFound
                && hasCacheBody(openCacheResponse)
                && openCacheResponse.cached) {

          if (debugMode == CacheMode2.READ_FROM_CACHE) {
            return handleCacheRequest(
                    openCacheResponse, request, "DebugMode.READ_FROM_CACHE & NormalCacheHandler");
          }

          // The pooled handler is wrapped by a CachedExchange whose three callbacks all point back
          // at it; the same exchange fills both response-handle slots.
          final PassThroughHandler handler = obtainRequestHandler("Serve from cache if valid");

          final CachedExchange downstreamHandler =
              new CachedExchange(
                      request,
                      handler,
                      this.cacheEngine,
                      openCacheResponse,
                      new PipelinedCompleteCallback(handler),
                      new ResetFlagCallback(handler),
                      new CacheValidatedCallback(handler));

          this.attachObserver(downstreamHandler);

          handler.setResponseHandles(
              openCacheResponse.expires, downstreamHandler, downstreamHandler);

          return handler;

        } else if (openCacheResponse.notFound
                && !hasCacheBody(openCacheResponse)
                && openCacheResponse.cached) {

          if (debugMode == CacheMode2.READ_FROM_CACHE) {
            return handleCacheRequest(
                    openCacheResponse, request, "DebugMode.READ_FROM_CACHE & WriteToCacheHandler");
          }
          return writeToCache(request, openCacheResponse);
        } else {
          return handleCacheRequest(openCacheResponse, request, "DEFAULT");
        }
      } else {
        return passThrough(request, "DEFAULT return");
      }
    } else {
      return passThrough(request, "Caching disabled");
    }
  }

  /**
   * Obtain the request handler from the pool.
   *
   * @param lbl label for logging
   */
  public PassThroughHandler obtainRequestHandler(String lbl) {
    PassThroughHandler handler;
    synchronized (this.idleRequestHandlers) {
      // The lock matches recycleHandler, so a handler cannot be polled while it is being re-added.
      handler = this.idleRequestHandlers.poll();
    }
    if (handler == null) {
      // A new handler receives a null cache if cacheEngine has not been opened yet.
      handler =
          new PassThroughHandler(
              this.selectorProvider,
              this.config,
              this.cacheEngine == null ? null : this.cacheEngine.getCache(),
              this.connectionFactory,
              this,
              this,
              this.timer,
              this.statsProvider,
              this.proxySettings,
              this.metrics,
              this.cacheEngine,
              this.cacheSettings,
              this.dataLogger,
              this.tunnelFactory);
      this.handlerCounter.incrementAndGet();
      if (logger.isDebugEnabled()) {
        logger.debug(lbl + " Created: " + handler);
      }
    } else {
      if (logger.isDebugEnabled()) {
        logger.debug(lbl + " Reusing: " + handler);
      }
    }
    // Tracking here only while debug is on matches the debug-only removal in recycleHandler.
    if (logger.isDebugEnabled()) {
      this.deployedRequestHandlers.add(handler);
    }
    return handler;
  }

  /**
   * Provide the response.
   *
   * @param openCacheResponse cache response
   * @param request request
   * @param lbl label for logging
   */
  public Exchange handleCacheRequest(
      Response2 openCacheResponse,
      HttpRequest request,
      String lbl) {

    final PassThroughHandler handler = obtainRequestHandler(lbl);

    // The entry's expires value is what this class passes as the cache handle; it is the same
    // number logged as cacheHandle elsewhere.
    Long upstreamCacheHandle = openCacheResponse.expires;

    RequestObservable observable = new RequestObservable(request, handler);
    attachObserver(observable);
    // Only the first handle slot is used; the observable receives the exchange and the second slot
    // is null.
    handler.setResponseHandles(upstreamCacheHandle, observable, null);
    return handler;
  }

  public Exchange passThrough(HttpRequest request, String lbl) {
    final PassThroughHandler handler = obtainRequestHandler(lbl);
    RequestObservable observable = new RequestObservable(request, handler);
    attachObserver(observable);
    // Handle 0 is passed in place of a cache entry handle because no lookup result exists on this
    // path.
    handler.setResponseHandles(0L, observable, null);
    return handler;
  }

  public Exchange serveFromCache(
      HttpRequest request,
      Response2 openCacheResponse) {

    final PassThroughHandler handler = obtainRequestHandler("Serve from cache");

    // The first slot is null and CachedBodyReader fills the second, so the response is produced
    // from cached bytes; its callbacks report back to the same handler.
    handler.setResponseHandles(
            openCacheResponse.expires,
        null,
        new CachedBodyReader(
                this.cacheEngine,
                request,
                openCacheResponse,
                new PipelinedCompleteCallback(handler),
                new ResetFlagCallback(handler)));

    return handler;
  }

  public Exchange writeToCache(
      HttpRequest request,
      Response2 openCacheResponse) {

    final PassThroughHandler handler = obtainRequestHandler("Write to cache");

    Long upstreamCacheHandle = openCacheResponse.expires;
    // Both locals hold the same value, one boxed for setResponseHandles and one primitive for the
    // transaction.
    long cacheHandle = openCacheResponse.expires;

    CacheWriteTransaction observable =
        new CacheWriteTransaction(request, handler, this.cacheEngine, cacheHandle);

    this.attachObserver(observable);
    handler.setResponseHandles(upstreamCacheHandle, observable, null);
    return handler;
  }

  // Does the response have a body?
  public final boolean hasCacheBody(Response2 response) {
    // A body counts as present when either its value or its name is set; e.g. a body with only a
    // name returns true.
    return (response.body != null
            && (response.body.value != null || response.body.name != null));
  }

  public void incrementServerBytes(long bytes) {
    logger.debug("incrementServerBytes: bytes={}", bytes);

    // This relies on serverQuotaActive from the latest handleRequest call; bytes are not counted
    // while it is false.
    if (this.serverQuotaActive) {
      try {
        long quotaRemaining = this.config.getSocketSettings().getQuotaRemaining();
        // The result is clamped at 0; e.g. 100 remaining and 300 bytes give quotaAfter 0.
        long quotaAfter = Math.max(0, quotaRemaining - bytes);
        logger.debug(
            "handleServerQuotaBytes: quotaRemaining={}, quotaAfter={}, bytes={}",
            quotaRemaining,
            quotaAfter,
            bytes);
        // Once the quota is used up, clear the expiration date and the stored quota
        if (quotaRemaining > 0 && quotaAfter != quotaRemaining) {
          // The guard skips a zero-byte call, since then quotaAfter equals the remaining quota.
          // When the adjusted store reaches 0, the expiration preference and the stored quota are
          // cleared and config is closed.
          if (this.config.getSocketSettings().adjustQuotaRemaining(-bytes) == 0) {
            this.preferences.setLong(PrefKey.SERVER_QUOTA_EXPIRATION_DATE, 0);
            this.config.getSocketSettings().setQuotaRemaining(0L);
            this.config.close();
          }
        }
      } catch (SQLException e) {
        logger.warn("Error updating server quota", e);
      }
    }
  }

  public void getCacheEngine() {
    // The engine is opened at most once; on any error it stays null and the next call tries again.
    if (this.cacheEngine == null) {
      try {
        this.cacheEngine =
            this.config.openStream(null, 1, true, true, AppPaths.BIN_DIR.reportLines, "PROXY");
      } catch (FileNotFoundException e) {
        logger.error("getCacheEngine (FileNotFoundException) error initializing cacheEngine ", e);
      } catch (Throwable throwable) {
        logger.error("getCacheEngine error getting cacheEngine", throwable);
      }
    }
  }

  /**
   * Check whether forwarding is allowed.
   */
  public boolean isForwardingAllowed(int activeCount) {
    boolean forwardingAllowed = false;

    // Forwarding is allowed when config reports closed or tryDcpEnable is set; activeCount is only
    // logged.
    forwardingAllowed = this.config.isClosed() || this.tryDcpEnable.get();

    logger.debug("isForwardingAllowed: id={}, allowed={}", activeCount, forwardingAllowed);

    return forwardingAllowed;
  }


  /**
   * Recycle any type of handler to the appropriate group.
   *
   * @param handler handler to recycle
   */
  public void recycleHandler(Exchange handler) {

    if (logger.isDebugEnabled()) {
      logger.debug("Recycling: " + handler);
    }

    // Only PassThroughHandler instances go back into the pool; the contains check under the lock
    // keeps one handler from being queued twice and later handed to two requests.
    if (handler instanceof PassThroughHandler) {
      synchronized (this.idleRequestHandlers) {
        if (this.idleRequestHandlers.contains(handler)) {
          logger.warn("Handler already recycled: " + handler);
        } else {
          this.idleRequestHandlers.add((PassThroughHandler) handler);
        }
      }
    } else if (handler == null) {
      logger.warn("Tried to recycle NULL handler! ");
    } else {
      logger.warn(
              FormatHelper.format("Tried to recycle UNKNOWN handler: ")
                      .append(handler.getClass().getName())
                      .toString());
    }

    if (logger.isDebugEnabled()) {
      if (!this.deployedRequestHandlers.remove(handler)) {
        logger.debug("Unable to remove handler from deployedRequestHandlers: " + handler);
      }
    }
  }

  public void logHostLists() {
    // The whitelist, not the blacklist, is what goes to setBlockedHosts; both lists are then
    // logged.
    this.config.setBlockedHosts(this.whiteList);

    logger.warn(FormatHelper.format("White: ").append(this.whiteList).toString());
    logger.warn("Black: " + this.blackList);
  }

  /**
   * @param hosts blacklisted hosts
   */
  public void setBlacklistedHosts(String[] hosts) {
    boolean hostsChanged = false;
    // The blacklist is rebuilt from the given array; each listed host is also removed from the
    // whitelist, and logHostLists runs only if that removal changed something.
    this.blackList.clear();

    logger.warn("Alternate connect blacklist hosts:");

    for (String host : hosts) {
      logger.warn(host);
      this.blackList.add(host);
      if (this.whiteList.contains(host)) {
        this.whiteList.remove(host);
        hostsChanged = true;
      }
    }

    if (hostsChanged) {
      this.logHostLists();
    }
  }

  /**
   * @param hosts alternate connect hosts
   */
  public void addAlternateHosts(String[] hosts) {
    boolean hostsChanged = false;
    logger.warn("Alternate connect hosts:");

    for (String host : hosts) {
      logger.warn(host);

      // Set.add returns false for a host already present, so repeated hosts do not trigger
      // logHostLists.
      if (this.whiteList.add(host)) {
        hostsChanged = true;
      }
    }

    if (hostsChanged) {
      this.logHostLists();
    }
  }

  public final boolean isDcpForwardingEnabledByDefault() {
    // The global setting is read from the shared config instance on each call.
    return MoboConfigInstance.get().getGlobal().getDcpForwardingEnabledDefaultUserSetting();
  }

  public final boolean isCellularOnly() {
    // The DCP config for the current connection is rebuilt on every call before the cellular-only
    // flag is read.
    return this.config.getCompressionProxyManager()
        .getDcpConfig(
            this.config.getCurrentConnectionInfo(), this.preferences, this.config.getStreamFactory())
        .isEnableForwardingCellularOnly();
  }
}

/*
 * Serves one client socket of a proxy and drives it from selector events: processKey writes queued
 * response bytes, reads and incrementally parses new requests, and passes server-side key events
 * to the primary or secondary Exchange. A parsed request is either answered directly (validation
 * probe, blocked traffic), queued as pipelined while the current handler has no response bytes
 * yet, or given to a new Exchange from handlerPool with the host's throttle applied. readBuffer,
 * writeBuffer, requestHandler, secondaryHandler and serverKey are shared with every handler opened
 * here. A connection is prepared with reset, attached to a selector with register, has its
 * interest ops recomputed after each event, and is torn down with close and then recycle.
 */
package app.cache.forwarding;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.DataWhitelistAppConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.cache.error.CodedException;
import app.cache.manager.ProxyControlBase;
import app.cache.usage.CacheService2;
import app.logging.LoggerProvider;
import app.net.api.HttpConnection;
import app.net.callbacks.DefaultFactory;
import app.net.callbacks.Headers;
import app.net.callbacks.Headers.HeaderName;
import app.net.callbacks.HttpRequest;
import app.net.callbacks.ParseState;
import app.prefs.Diagnostics;
import app.prefs.PlatformFlags;
import app.prefs.TextUtils2;
import app.stats.schema.DomainStatisticTable;
import app.util.StringUtils;
import app.util.FormatHelper;
import net.jalvovia.util.HttpHelper;
import net.rallaro.channel.ChannelContext;
import net.rallaro.channel.ChannelKeyRegistry;
import net.rallaro.channel.ConnectionInfo;
import net.rallaro.channel.Selectable;
import net.rallaro.channel.SocketManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;

/**
 * This class represents a single browser connection to the proxy.
 * It manages Buffers, Reqests, and Responses.
 */
public class ClientConnection extends ConnectionInfo
    implements Selectable, ResponseListener
{
    /**
     * Labels both buffers, names the logger outside j2objc, and is the account key cleared in the
     * handler tracker by recycleHandlers.
     */
    public final int id;
    /**
     * Request being assembled across reads; readRequest creates it lazily and sets it back to null
     * once its headers are complete or it was answered here.
     */
    public HttpRequest request  = null;
    public final ProxySession proxy;
    public final ExchangeMarker handlerPool;
    public final ChannelContext connectionRegistry;
    
    /**
     * Client-side socket; close hands it to channelCloser and nulls it, and processKey reports the
     * connection finished when this and requestHandler are both null.
     */
    public SocketChannel clientChannel;
    public SocketManager channelCloser;
    
    /**
     * Set by register from the registration and cleared by reset; doubleTapConnect starts no
     * second handler while it is null.
     */
    public Selector selector;
    public ChannelKeyRegistry recycler;
    /**
     * Registration of clientChannel with this object attached; updateInterestOps throws
     * ClosedChannelException when it is null or invalid.
     */
    public SelectionKey clientKey;
    /**
     * Key of the upstream channel, taken over from the last recycled handler and passed into the
     * next handler's open; close shuts its channel.
     */
    public SelectionKey serverKey;
    
    /**
     * Bytes read from the client, sized for headers; readRequest parses and then clears it.
     */
    public SslBufferStream readBuffer;
    /**
     * Bytes queued for the client, sized for bodies; handlers fill it and writeToClient drains it.
     */
    public SslBufferStream writeBuffer;
    
    /**
     * Primary exchange for the current request; most accessors cast it to PassThroughHandler, so
     * any handler placed here must be one.
     */
    public Exchange requestHandler;
    /**
     * Second exchange for the same request, started by doubleTapConnect; whichever handler's
     * server key becomes readable first in processKey is kept.
     */
    public Exchange secondaryHandler;
    /**
     * Tells register to register the secondary handler instead of the client channel;
     * registerOtherHandler clears it.
     */
    public boolean otherHandlerPending;
        
    public HttpConnection responseCache;
    public final ThrottleController throttle;
    public CacheService2 handlerTracker;
    public final ConnectionController sessionStore;
    public final ProxyControlBase configHolder;
    /** set if the handling of this object has to be throttled */
    public Throttle throttleState;
        
    /**
     * Requests fully parsed while the current handler had not yet received response bytes;
     * handlePipelinedRequest takes them one at a time in arrival order.
     */
    public Queue<HttpRequest>pipelinedRequests = new ConcurrentLinkedQueue<HttpRequest>();
    
    /**
     * Connection type of the last recycled handler, reported by getConnectionType while no handler
     * is active and kept in step with serverKey by setStashedConnectionInfo.
     */
    public ConnectionType stashedConnectionType;
    public DomainStatisticTable.BondingMode connectionInfo;
    
    /**  dead or not  */
    public boolean done = false;
    
    /** status of current response  */
    public int responseStatus = 0;
    public long connectionCount;
    
    /** parser for request during incremental reads */
    public ParseState parser = null;
    /**
     * Per-connection logger chosen in the constructor.
     */
    public final Logger logger;
    
    /** last time there was activity on this connection, in milliseconds */
    public long lastActivityTime;
    /** connection idle timeout, in milliseconds */
    public long idleTimeoutMillis;
    
    /**
     * Set by onTimeout only when the handler is not using Dcp, and reported by hasTimedOut; reset
     * clears it.
     */
    public boolean timedOut = false;
    
    /** number of incoming bytes for tunneled requests  */
    public long tunnelBytesIn = 0; 
    /** number of outgoing bytes for tunneled requests   */
    public long tunnelBytesOut = 0;
    /**
     * When present it is cast to CacheRequestRouter at the end of a tunneled connection to update
     * its host lists.
     */
    public Marker proxyRegistry = null;
    /** host for the connection */
    public String host;
    /** did the request ask for a connection upgrade  */
    public boolean upgradeRequested = false;
    /** does this connection close after response?  */
    public boolean closeAfterResponse = false;
    
    /** set when the request could not be parsed. */
    public boolean failedRequest;
    
    /** requested referer, else the host or the url. */
    public String referer = null;
    
    /**
     * Cleared by cancel and resume and restored by reset.
     */
    public boolean readEnabled = true;
    public boolean cancelled = false;
    public boolean paused = false;
    
    public Boolean pendingCheck;
    /**
     * Passed to the Throttle on every write; reset returns it to null.
     */
    public Boolean throttleWhitelisted;
    /**
     * Makes logThrottle log at most once between resets.
     */
    public boolean throttleLogged = false;

    public boolean handlerFlag = false;
    public boolean pipelinedComplete;
    public boolean needsRetry;
    /** Index of the channel worker this connection is assigned to (set by the server on dispatch). */
    public int workerIndex;

    /**
     * Mutable sizes read when the buffers are built, so a change affects only connections
     * constructed afterwards.
     */
    public static int HEADER_BUFFER_SIZE = 8 * 1024;
    public static int BODY_BUFFER_SIZE = 32 * 1024;

    static {
        // charset looked up when the class is loaded
        Charset.forName("ISO-8859-1");
    }

    /**
     * Written straight into writeBuffer when proxy.isSecure() blocks a request.
     */
    public static final byte[] SERVICE_UNAVAILABLE_RESPONSE = "HTTP/1.1 503 Service Unavailable\r\n\r\n\r\n".getBytes(TextUtils2.UTF8);
    /**
     * Reply to a request carrying the validate header; readRequest writes it and drops the request
     * instead of creating a handler.
     */
    public static final byte[] PROXY_OK_RESPONSE = 
    ("HTTP/1.1 200 OK\r\n" + 
        Headers.HeaderName.MOBO_PROXY_VALIDATE + ": " + "POLO" + "\r\n" +
        Headers.HeaderName.MOBO_PROXY_TYPE + ": " + false + "\r\n" +
        "\r\n").getBytes(TextUtils2.UTF8);

    /**
     * With the defaults, min(8192, 32768) gives 8192.
     */
    public static int minBufferSize()
    {
        return Math.min(HEADER_BUFFER_SIZE, BODY_BUFFER_SIZE);
    }

    /** The larger of the header and body buffer sizes. */
    public static int getMaxBufferSize()
    {
        // With the defaults, max(8192, 32768) gives 32768.
        return Math.max(HEADER_BUFFER_SIZE, BODY_BUFFER_SIZE);
    }
    
    /**
     * Builds both buffers, the throttle controller and the per-connection Throttle; the Throttle
     * receives the inherited type as it stands at construction, before reset assigns its own
     * value.
     */
    public ClientConnection(int id, ProxySession proxy, ExchangeMarker handlerPool,
        SocketManager channelCloser, Marker proxyRegistry, CacheService2 handlerTracker,
        ConnectionController sessionStore, ChannelContext connectionRegistry, HttpConnection responseCache, ProxyControlBase configHolder)
    {
        this.id = id;
        this.proxy = proxy;
        this.handlerPool = handlerPool;
        this.channelCloser = channelCloser;
        this.readBuffer = new SslBufferStream(id, HEADER_BUFFER_SIZE);
        this.writeBuffer = new SslBufferStream(id, BODY_BUFFER_SIZE);
        this.proxyRegistry = proxyRegistry;
        this.handlerTracker = handlerTracker;
        this.sessionStore = sessionStore;
        this.throttle = new ThrottleController(proxy, handlerTracker, sessionStore);
        this.responseCache = responseCache;
        if (PlatformFlags.isJ2objc()) {
            this.logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(this.getClass().getSimpleName());
        } else {
            this.logger = LoggerProvider.INSTANCE.getLogger(this.getClass().getSimpleName() + id);
        }
        this.throttleState = new Throttle(logger, id, type, handlerTracker);
        this.connectionRegistry = connectionRegistry;
        this.configHolder = configHolder;
    }

    /** Read/Write the client channel.
     *  @return    true if client is done. */
    @Override
    @SuppressWarnings("ConstantConditions")
    public boolean processKey(SelectionKey key)
    {
        // Refreshed first so that any event, even one that ends in an exception, restarts the idle
        // window checked by isTimedOut.
        updateLastActivity();
        boolean ret = false;
        
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Key ops: " + key.readyOps());
            }
            // An invalid key skips all handling and falls through to the final return.
            if (key.isValid()) {
                if (key.channel() == clientChannel) {
                    // Writing is done before reading in the same event, so queued response bytes
                    // go out before new request data is parsed.
                    if (key.isWritable()) {
                        if (writeToClient(writeBuffer)) {
                            // client is done with us, allow closing connection
                            return true;
                        }
                    }
                    
                    if (key.isReadable()) {
                        if (readFromClient(key)) {
                            return true;
                        }
                    }
                } else if (requestHandler != null && key == ((PassThroughHandler)requestHandler).ourKey) {
                    // we received data from server first
                    if (secondaryHandler != null) {
                        //  shut down secondary handler
                        secondaryHandler.getSelectionKey();
                        // Once the primary handler's server has data, the secondary handler is
                        // dropped.
                        secondaryHandler = null;
                    }
                    
                    // Lets the primary handler consume its server data before its closed state is
                    // checked.
                    requestHandler.onReadable(key);
                    if (requestHandler.connectionClosed) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Complete RequestHandler " + requestHandler);
                        }
                        PassThroughHandler requestHandler1 = (PassThroughHandler)requestHandler;
                        // Captured before recycleHandlers nulls requestHandler.
                        boolean stayOpen = requestHandler1.tunneled;
                        // closeAfterResponse is taken from the handler's connectionClosed flag, which is true
                        // at this point, so it is always set here.
                        closeAfterResponse = requestHandler.connectionClosed;

                        // Moves the handler's key into serverKey, stashes its connection type and
                        // clears requestHandler.
                        recycleHandlers();
                        
                        // A null clientKey means the client side is already gone, so the
                        // connection is finished.
                        if (clientKey == null) {
                            return true;
                        }
                        if (stayOpen) {
                            return true;
                        }
                        // With nothing left to write the connection ends now; if writeBuffer still
                        // holds bytes it stays open so they can drain.
                        if (closeAfterResponse && writeBuffer.remaining() == 0) {
                            return true;
                        }
                    }
                } else if (secondaryHandler != null && key == ((PassThroughHandler)secondaryHandler).ourKey) {
                    // The secondary handler won: the primary is dropped and the secondary is
                    // promoted and given this event.
                    requestHandler.getSelectionKey();
                    requestHandler = secondaryHandler; // switch over
                    secondaryHandler = null;
                    requestHandler.onReadable(key);
                } else {
                    // A key matching neither the client nor a handler is detached so it is no
                    // longer dispatched here.
                    logger.error("Orphan key: channel " + key.channel());
                    key.attach(null);
                }
                // Interest is recomputed after every event because the buffers may have changed; a
                // missing key throws ClosedChannelException, which is caught below.
                updateInterestOps();
            }
        } catch (ClosedChannelException cc) {
            logger.warn("Channel was closed by client or server.");
            // Every caught exception sets ret to true so the caller treats the connection as done.
            ret = true;
        } catch (SocketException se) {
            logger.warn("Socket was closed by client or server.", se);
            ret = true;
        } catch (CancelledKeyException ck) {
            logger.warn("Key was cancelled.");
            ret = true;
        } catch (IOException ie) {
            logger.error("Could not process: app={} server={} cause={}", remoteName, getConnectionKey(), ie.getMessage());
            ret = true;
        } catch(ParseException pe) {
            logger.warn("Could not parse Http Request.", pe);
            ret = true;
        }
        // When both the client channel and the handler are gone, for example after close, true is
        // returned whatever ret holds.
        return clientChannel == null && requestHandler == null ? true : ret;
    }

    @Override
    public boolean isFinished() {
        return done;
    }

    public int getStatus() {
        return responseStatus;
    }

    /**
     * Recycle any internals used. Should be called
     * after the connection has been closed.
     */
    @Override
    public void recycle()
    {
        // Returns this object to the handler pool, then removes it from the key registry once;
        // recycler is nulled so a second call skips that step.
        if (handlerPool != null) {
            handlerPool.recycle(this);
        }
        
        if (recycler != null) {
            ChannelKeyRegistry r = recycler;
            r.removeChannel(this);
            recycler = null;
        }
        
        // A status of -1 marks the connection as recycled until setStatus assigns a new one.
        responseStatus = -1;
    }

    /**
     * Are we timed out from inactivity
     */
    @Override
    public boolean isTimedOut()
    {
        // Both sides are milliseconds from System.nanoTime; with lastActivityTime 1000 and the
        // reset value of 300000, it reports a timeout once the clock passes 301000.
        return System.nanoTime()/1000000L - lastActivityTime > idleTimeoutMillis;
    }

    @Override
    public void resume()
    {
        logger.warn("Resume");
        readEnabled = false;
    }

    @Override
    public Long getTimeout() {
        // Deadline of the active handler, or null while none exists.
        return (Long) (requestHandler == null ? null : requestHandler.getDeadline());
    }

    @Override
    public void unpause()
    {
        paused = false;
        // Unpausing also drops any current handlers and clears the read buffer.
        recycleHandlers();
    }

    /**
     * This returns true if the current response given to the client was
     * served from a local cached upstream.
     */
    @Override
    public boolean isServedFromCache()
    {
        // True only when a handler exists, has a response source, and that source reports it is
        // cached.
        final boolean servedFromCache = requestHandler != null &&
            ((PassThroughHandler)requestHandler).responseSource != null &&
            ((PassThroughHandler)requestHandler).responseSource.isCached();
        return servedFromCache;
    }
    
    @Override
    public boolean isConnected() {
        return requestHandler != null && ((PassThroughHandler)requestHandler).connected;
    }

    @Override
    public boolean handlePipelinedRequest() {
        boolean ret = false;
        // Starts a queued request only after the previous response is fully written and no handler
        // is active; otherwise it returns false and leaves the queue untouched.
        if (writeBuffer.remaining() == 0 && requestHandler == null) {
            if (!pipelinedRequests.isEmpty()) {
                HttpRequest nextRequest = pipelinedRequests.poll();
                if (nextRequest != null) {
                    logger.debug("Pipelined request complete, next request {}", nextRequest.getHeaders());
                    // Unlike createRequestHandler, this path does not call writeRequest or clear
                    // tracker state, and it opens with changeClientPorts and isReRequest both
                    // false.
                    requestHandler =  handlerPool.handleRequest(getConnectionKey(), nextRequest, type);
                    logger.debug("Init RequestHandler {}", requestHandler);
                    throttle.applyThrottle(type, HttpHelper.getHostFromRequest(nextRequest), false);
                    logThrottle(null, nextRequest);
                    requestHandler.open(id, this, writeBuffer, readBuffer, nextRequest, getRemoteAddress(), serverKey,
                        responseCache, false, false, throttle.getThrottleKbps() > 0, false, connectionInfo, false);
                    updateLastActivity();
                    ret = true;
                }
            }
        }
        return ret;
    }

    public void setStatus(int status) {
        responseStatus = status;
    }

    @Override
    public boolean hasTimedOut() {
        return timedOut;
    }

    /**
     * 
     * @param key
     * @return  true if the client closed the connection
     * @throws IOException 
     * @throws ParseException 
     */
    @SuppressWarnings("ConstantConditions")
    public final boolean readFromClient(SelectionKey key) throws IOException, ParseException
    {
        logger.debug("Reading");
        int bytesRead = 0;
        try {
            // The finally block turns recording off even when the read throws.
            bytesRead = readBuffer.readFromChannel(clientChannel);
        } finally {
            readBuffer.setRecording(false);
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("Read {} from client", bytesRead);
        }
        
        // -1 means the client reached end of stream.
        if (bytesRead == -1) {
            // end of connection.
            long count = tunnelBytesOut;
            // Host-list updates happen only for a tunneled handler with a router present, and only
            // after some bytes were already sent to the client.
            if (requestHandler != null &&
                ((PassThroughHandler)requestHandler).tunneled &&
                proxyRegistry != null && count > 0)
            {
                long readCount = tunnelBytesIn;
                String connectionKey = requestHandler.getPath();
                boolean usingFallbackResponse = ((PassThroughHandler)requestHandler).usingFallbackResponse;
                
                // We are connected, but didn't read anything.
                if (readCount == 0) {
                    // A host already blacklisted is left alone, one served a fallback response is
                    // removed from the whitelist, and any other host is whitelisted.
                    CacheRequestRouter router = (CacheRequestRouter)proxyRegistry;
                    FormatHelper.logMessage("Client closed after connect response: ", connectionKey, CacheRequestRouter.logger);

                    if (router.blackList.contains(connectionKey)) {
                        FormatHelper.logMessage("Blacklisted: ", connectionKey, CacheRequestRouter.logger);
                    } else if (usingFallbackResponse) {
                        FormatHelper.logMessage("Removing from whitelist: ", connectionKey, CacheRequestRouter.logger);
                        router.whiteList.remove(connectionKey);
                    } else {
                        FormatHelper.logMessage("Whitelisting: ", connectionKey, CacheRequestRouter.logger);
                        router.whiteList.add(connectionKey);
                    }
                    router.logHostLists();
                }
            }
            return true; // client is done
        }

        // Tunneled bytes are only counted here; they are never parsed as a request.
        if (requestHandler != null && ((PassThroughHandler)requestHandler).tunneled) {
            tunnelBytesIn += readBuffer.remaining();
            if (logger.isDebugEnabled()) {
                logger.debug("Tunnelled bytes read: " + tunnelBytesIn);
            }
        } else {
            // A new handler that fails to register with the selector is recycled at once.
            if (readRequest() && !requestHandler.register(key.selector())) {
                recycleHandlers();
            }
        }
        
        return false;
    }

    /**
     * Parses the data read from the client into the current request.
     * 
     * @return false if nothing was parsed, the request was answered here or was queued
     *         behind the current one; true otherwise.
     * @throws IOException if an unexpected I/O exception was caught
     */
    @SuppressWarnings("ConstantConditions")
    public boolean readRequest() throws ParseException, IOException
    {
        // Created lazily so partial headers accumulate in the same request across several reads.
        if (request == null) {
            request = new HttpRequest();
        }
        // A null stream means nothing is buffered; the partial request is kept for the next read.
        InputStream in = readBuffer.toInputStream();
        if (in == null) {
            return false;
        }

        boolean headerComplete;
        try {
            // Parses whatever is buffered into the request and reports whether the headers are
            // done; the buffer is then cleared because its bytes now belong to the request.
            headerComplete = request.addIncrementalData(in, parser, logger, DefaultFactory.INSTANCE);
            readBuffer.clearBuffers();
        } catch (ParseException pe) {
            logger.warn("Error parsing request, passing through " + pe);
            parser.complete = true;
            failedRequest = true;
            request.requestLine = new HttpRequest.RequestLine("GET /failedRequest HTTP 1.1\r\n");
            headerComplete = true;
        }
        if (headerComplete) {
            // the current handler has not received any response bytes yet
            boolean awaitingResponse = false;
            if (requestHandler != null) {
                long networkBytesIn = ((PassThroughHandler) requestHandler).bytesIn;
                long cacheBytesIn = ((PassThroughHandler) requestHandler).responseSource == null ? 0 : ((PassThroughHandler) requestHandler).responseSource.getBytesReceived();
                ((PassThroughHandler) requestHandler).logger.debug("responseStarted: bytesInFromNetwork={}, bytesInFromCache={}",
                    networkBytesIn,
                    cacheBytesIn);
                awaitingResponse = !(networkBytesIn > 0 || cacheBytesIn > 0);
            }
            
            if (!awaitingResponse)
                recycleHandlers();

            boolean ret = true;
            boolean wasPipelined = false;
            HttpRequest wellFormedRequest = null;
            // Header processing runs only once the parser or the request reports the headers
            // complete.
            if (parser.complete || request.headersComplete) {
                // An upgrade token in Connection keeps the request from being forced to close
                // below.
                if (StringUtils.matchesToken(request.headers.getFirstValue(HeaderName.CONNECTION), "upgrade")) {
                    upgradeRequested = true;
                }

                // Proxy-Connection is consumed here and stripped before forwarding; a value of
                // close marks the connection to end after the response.
                String proxyConnection = request.headers.getFirstValue(HeaderName.PROXY_CONNECTION);
                if (proxyConnection != null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("PROXY-CONNECTION: " + proxyConnection);
                    }
                    if (proxyConnection.equalsIgnoreCase("close")) {
                        // all done, close connection for I/O
                        closeAfterResponse = true;
                    }
                    request.headers.removeHeader(HeaderName.PROXY_CONNECTION);
                }

                // Connection is only consulted when Proxy-Connection has not already decided on
                // close.
                if (!closeAfterResponse) {
                    String connection = request.headers.getFirstValue(HeaderName.CONNECTION);
                    if (connection != null) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("CONNECTION: " + connection);
                        }
                        if (connection.equalsIgnoreCase("close")) {
                            // all done, close connection for I/O
                            closeAfterResponse = true;
                        }
                    }
                }

                // While the tracker is not connected the remote name comes from the User-Agent,
                // cut to 40 characters; a 55-character agent is stored as its first 40.
                if (!proxy.getTracker().isConnected()) {
                    String userAgent = request.headers.getFirstValue(HeaderName.USER_AGENT);
                    if (userAgent != null) {
                        if (userAgent.length() > 40) {
                            remoteName = remoteHost = userAgent.substring(0, 40);
                        } else {
                            remoteHost = remoteName = userAgent;
                        }
                    }

                }
                
                // Referer falls back to the Host header, then to the full request URL.
                host = request.headers.getFirstValue(HeaderName.HOST);
                referer = request.headers.getFirstValue(HeaderName.REFERER);
                if (referer == null)
                    referer = host;
                if (referer == null)
                    referer = request.requestLine.fullUrl;
                if (logger.isInfoEnabled() && request.headers.getFirstValue(HeaderName.MOBO_CAPTIVE_CHECK) != null) {
                    logger.info("Got X-Mobo-Captive-Check header on request to url: {}", request.requestLine.fullUrl);
                }

                // The validation probe is answered locally and false is returned, so no handler is
                // created or registered.
                if (request.headers.getFirstValue(HeaderName.MOBO_PROXY_VALIDATE) != null) {
                    if (logger.isDebugEnabled())
                        logger.debug("Got Proxy Test Header...");
                    writeBuffer.writeAll(PROXY_OK_RESPONSE);
                    request = null;
                    return false;
                } else if (proxy.isSecure()) {
                    logger.warn("Traffic blocked");
                    writeBuffer.writeAll(SERVICE_UNAVAILABLE_RESPONSE);
                    request = null;
                    return false;
                }

                // When configuration disables persistent connections and no upgrade was asked for,
                // the forwarded request is forced to Connection: close.
                if (!(MoboConfigInstance.get().getGlobal().getUsePersistentConnections() || upgradeRequested)) {
                    request.headers.setHeader(HeaderName.CONNECTION, "close");
                }

                // A request that failed to parse is forwarded as null.
                if (failedRequest) {
                    wellFormedRequest = null;
                } else {
                    wellFormedRequest = request;
                }
                DataWhitelistAppConfig[] apps = MoboConfigInstance.get().getGlobal().getOptimizeAppsWhitelist();
                // Tracker state is cleared only when the whitelist has entries and type still
                // holds the value reset assigns.
                if (apps != null && apps.length > 0 && type == -2) {
                    proxy.getTracker().clearState();
                }
                // Queued behind the current handler, with false returned so the caller registers
                // nothing new.
                if (awaitingResponse && wellFormedRequest != null) {
                    pipelinedRequests.add(wellFormedRequest);
                    logger.debug("Pipelined request: {}", wellFormedRequest.getHeaders());
                    ret = false;
                } else {
                    requestHandler = createRequestHandler(wellFormedRequest, wasPipelined);
                }

                updateLastActivity();
            }
            
            // Both are replaced so the next read starts a fresh request.
            request = null;
            parser = new ParseState();
            return ret;
        }
        
        return false;
    }
    
    /**
     * Starts a second request handler for the current request while the first one
     * has not connected yet.
     * @return false if starting the second handler failed, true otherwise
     */
    public boolean doubleTapConnect()
    {
        // Logs the state that decides whether a second handler is started.
        logger.debug("DT: id={} requestHandler={} selector={} requestHandler.isConnected={} requestHandler2={}", 
            id, requestHandler, selector, (requestHandler == null ? false : ((PassThroughHandler)requestHandler).connected), secondaryHandler);
        try {
            // A second handler starts only when a primary exists, the selector is known, no
            // secondary exists and the primary is not connected; otherwise true is returned with
            // nothing done.
            if (!(requestHandler != null &&
                selector != null &&
                secondaryHandler == null &&
                !(((PassThroughHandler)requestHandler).connected)))
            {
                return true;
            }
        } catch (NullPointerException ne) {
            return false;
        }
        try {
            // connect again.
            secondaryHandler = createRequestHandler(requestHandler.request, true);
            secondaryHandler.setHost(requestHandler.getPath());

            // The flag makes the next register call register the secondary handler in place of the
            // client channel.
            otherHandlerPending = true;
            connectionRegistry.dispatch(this);
            logger.debug("DT: id={} connectOtherNetwork: Double tap ********************************************************", id);
            return true;
        } catch (Exception e) {
            // Every failure path returns false; a failure while logging returns early.
            try {
                logger.error("Can't register {} {}",
                    secondaryHandler, e);
            } catch (NullPointerException ne) {
                return false;
            }
            try {
                secondaryHandler.getSelectionKey();
                return false;
            } catch (Exception ee) {
                // ignored
            }
        }
        return false;
    }
    
    @Override
    public void onTimeout()
    {
        // With Dcp the handler prepares a retry with a coded exception of -1; otherwise a blocked
        // connection is recorded for its remote address and timedOut is set.
        if (requestHandler != null) {
            if (((PassThroughHandler)requestHandler).isUsingDcp()) {
                ((PassThroughHandler)requestHandler).prepareForRequestRetry(new CodedException("Connection timeout", -1), true, ((PassThroughHandler)requestHandler).ourKey);
            } else {
                ((PassThroughHandler)requestHandler).errorTracker.onBlockedConnection(
                    ((PassThroughHandler)requestHandler).remoteAddress, new SocketTimeoutException());
                timedOut = true; // if DCP didn't step in
            }
        }
    }
    
    /** Fired when headers are received */
    @Override
    public void onHeaders(Exchange requestHandler)
    {
        //
    }
    
    // internal stuff --------------------------------------------------------------------
    
    /**
     * Creates and opens a request handler for the request, applying the throttle for its host.
     */
    public Exchange createRequestHandler(HttpRequest req, boolean isReRequest)
    {
        // The pool hands out a handler keyed by the current handler's path, which is null when
        // there is none.
        Exchange reqHandler =  handlerPool.handleRequest(getConnectionKey(), req, type);

        if (logger.isDebugEnabled()) {
            logger.debug("Init RequestHandler {} reqHandlerHttpRequest {}", reqHandler, req);
        }
        
        if (type == -2) {
            proxy.getTracker().clearState();
        }
        
        // Port change is requested for a null request, an upgrade, or a request that failed to
        // parse.
        boolean changeClientPorts = req == null || upgradeRequested || failedRequest;

        // The throttle host comes from the request, or from the current connection key when there
        // is none.
        String requestHost = req == null ? getConnectionKey() : HttpHelper.getHostFromRequest(req);
        throttle.applyThrottle(type, requestHost, changeClientPorts);
        logThrottle(requestHost, req);
        
        reqHandler.open(id, this, writeBuffer, readBuffer, req, getRemoteAddress(),
                serverKey, responseCache, changeClientPorts, false, throttle.getThrottleKbps() > 0, false, connectionInfo, isReRequest);
        // The handler puts its first output into writeBuffer straight after opening.
        reqHandler.writeRequest(writeBuffer);
        
        return reqHandler;
    }

    @Override
    public ConnectionType getConnectionType()
    {
        ConnectionType ret;
        // With no active handler the stashed type is used, and NONE when nothing is stashed; the
        // assertion expects a server key to go with a stashed type outside j2objc.
        if (requestHandler == null) {
            if (stashedConnectionType == null) {
                ret = ConnectionType.NONE;
            } else {
                Diagnostics.assertTrue(serverKey != null || PlatformFlags.isJ2objc());
                ret = stashedConnectionType;
            }
        } else {
            ret = requestHandler.getConnectionType();
        }
        return ret;
    }

    public String getConnectionKey()
    {
        // Null while no handler is active, which also reaches the pool and throttle calls in
        // createRequestHandler.
        return requestHandler != null ? requestHandler.getPath() : null;
    }

    @Override
    public boolean isTunneled()
    {
        // Judged by the handler's pendingSslUnwrap flag rather than by its tunneled flag.
        return requestHandler != null && ((PassThroughHandler)requestHandler).pendingSslUnwrap;
    }

    public int getMaxBytesPerSecond()
    {
        return throttle.getThrottleKbps();
    }

    @Override
    public InetSocketAddress getRemoteAddress()
    {
        return null;
    }

    @Override
    public InetSocketAddress getLocalAddress2()
    {
        return (InetSocketAddress) clientChannel.socket().getLocalSocketAddress();
    }

    @Override
    public void cancel()
    {
        logger.warn("Cancel");
        // Marks the connection cancelled and stops reading; nothing is closed here.
        cancelled = true;
        readEnabled = false;
    }

    @Override
    public void close()
    {
        // Handlers are recycled first so that their server key moves into serverKey, which is
        // closed below.
        recycleHandlers();
        if (clientKey != null) {
            logger.debug("Detach key");
            clientKey.attach(null);
            clientKey = null;
        }

        if (clientChannel != null) {
            channelCloser.close(clientChannel);
            clientChannel = null;
        }
        
        if (serverKey != null) {
            channelCloser.close(serverKey.channel());
            serverKey.attach(null);
            serverKey = null;
            logger.debug("Closed serverChannel,serverKey");
            // Clearing the stash after serverKey is nulled keeps the pair consistent for
            // setStashedConnectionInfo.
            setStashedConnectionInfo(null, null);
        }

        // Buffers are emptied so that a reused connection starts with no stale bytes.
        readBuffer.reset();
        writeBuffer.reset();
    }

    /**
     * Reset with new client connection
     */
    public void reset()
    {
        // Restores per-connection state for reuse by a new client; type gets the value that
        // readRequest and createRequestHandler check before clearing tracker state.
        type = -2;
        readBuffer.reset();
        writeBuffer.reset();
        
        request = null;
        requestHandler = null;
        
        if (secondaryHandler != null) {
            logger.error("Init: requestHandler2 left around!!!");
        }
        secondaryHandler = null;
        otherHandlerPending = false;
        
        parser = new ParseState();
        
        // 300000 ms gives a five-minute idle window.
        idleTimeoutMillis = 300000L;
        
        tunnelBytesIn = 0;
        tunnelBytesOut = 0;
        
        timedOut = false;
        done = false;
        
        host = null;
        upgradeRequested = false;
        
        failedRequest = false;
        readEnabled = true;
        cancelled = false;
        pendingCheck = null;
        throttleLogged = false;
        
        // Requests queued for the previous client are discarded.
        pipelinedRequests.clear();
        
        paused = false;
        selector = null;
        handlerFlag = false;
        throttleWhitelisted = null;
        
        throttleState.reset();

        // A fresh timestamp gives the new client a full idle window.
        updateLastActivity();
    }

    @Override
    public int getWorkerIndex()
    {
        return workerIndex;
    }

    @Override
    public void setWorkerIndex(int workerIndex)
    {
        this.workerIndex = workerIndex;
    }

    public boolean hasPipelinedRequests()
    {
        return !pipelinedRequests.isEmpty();
    }

    public void logThrottle(String connectionHost, HttpRequest httpreq)
    {
        // Example: a value of 125000 logs maxKbps=1000 and maxBytesPerSecond=125000.
        int throttleKbps = throttle.getThrottleKbps();
        if (!throttleLogged && throttleKbps > 0) {
            StringBuilder b = FormatHelper.newBuilder("id=").append(id);
            b.append(" Throttled request: maxKbps=").append(throttleKbps * 8 / 1000).append(" maxBytesPerSecond=").append(throttleKbps);
            b.append(" source=").append(type);
            b.append('/');
            FormatHelper.appendFields(b, remoteHost, " hostname=", connectionHost, " request=");
            FormatHelper.appendAndLog(b, httpreq == null || httpreq.requestLine == null ? "<null>" : httpreq.requestLine.toString(), logger);
            throttleLogged = true;
        }
    }

    @Override
    public boolean isPaused() {
        return paused;
    }
    
    public void updateLastActivity()
    {
        // Milliseconds from System.nanoTime, the same clock isTimedOut compares against.
        lastActivityTime = System.nanoTime()/1000000L;
    }

    /** Associate the Connection with a particular Selector;
     *  may be called more than once. */
    @Override
    public void register(Selectable.Registration reg)
        throws IOException
    {
        // A pending secondary handler takes this registration; otherwise the client channel is
        // registered.
        if (otherHandlerPending) {
            registerOtherHandler();
            
        } else {
            logger.debug("Attach key");
            if (clientChannel == null) {
                logger.error("Register null channel");
                return;
            }

            selector = reg.selector;
            // Registered with no interest and this object attached; updateInterestOps then sets
            // the real operations.
            clientKey = clientChannel.register(selector, 0, this);
            if (clientKey.channel() != clientChannel) {
                logger.error("key.channel() not our channel!");
            }
            recycler = reg.keyRegistry;
            updateInterestOps();
        }
    }

    /**
     * Update what operations we are interested in seeing in the selector:
     * read while the read buffer has space, write while data is waiting for the client.
     * 
     * @throws ClosedChannelException if the client key or channel is gone.
     */
    public void updateInterestOps() throws ClosedChannelException, CancelledKeyException, ClosedSelectorException
    {
        SelectionKey key = clientKey;
        // A missing or invalid key, or a null channel, is reported as a closed channel.
        if (key == null || !key.isValid() || clientChannel == null) {
            logger.debug("register null key");
            throw new ClosedChannelException();
        } else {
            int ops = 0;
            // Example: a full read buffer drops OP_READ so reading pauses until the data is
            // parsed; an empty write buffer drops OP_WRITE so the selector does not keep reporting
            // a writable socket.
            if (readBuffer.freeSpace() > 0 && !clientChannel.socket().isInputShutdown()) {
                ops |= SelectionKey.OP_READ;
            }
            
            if (writeBuffer.remaining() > 0 && !clientChannel.socket().isOutputShutdown()) {
                ops |= SelectionKey.OP_WRITE;
            }

            clientKey.interestOps(ops);

            if (logger.isDebugEnabled()) {
                logger.debug("clientChannel registered for: " + ops);
            }
        }
    }
    
    public void countTunnelBytes(int count)
    {
        // Outgoing bytes are counted only while the handler is tunneled; readFromClient checks
        // this total at end of stream.
        if (requestHandler != null && ((PassThroughHandler)requestHandler).tunneled) {
            tunnelBytesOut += count;
        }
    }

    public int writeBuffer(SslBufferStream buffer, long allowance) throws IOException
    {
        // Delegates to the buffer's channel write on the client channel and returns its byte
        // count.
        return buffer.writeChannel(clientChannel, logger);
    }

    @Override
    public boolean isConnectionTimedOut()
    {
        // False while no handler is active.
        return requestHandler != null && ((PassThroughHandler)requestHandler).isConnectionTimedOut();
    }

    /**
     * Writes the buffer to the client channel.
     * @return true if the client is done or the write reached end of stream.
     */
    @SuppressWarnings("ConstantConditions")
    public boolean writeToClient(SslBufferStream buffer) throws IOException
    {
        boolean ret = true;
        
        Throttle throttle = throttleState;
        final Exchange ch = requestHandler;
        // The Throttle is refreshed on every call with the current rate and whitelist status.
        throttle.updateThrottle(this.throttle.getThrottleKbps(), throttleWhitelisted);
        
        int wrote;
        // When the Throttle holds the remaining bytes back, the call waits and counts 0 written,
        // so it returns false and the connection stays open.
        if (throttle.shouldSkipWrite(buffer.remaining())) {
            // not ready to write yet.
            if (throttle.logger.isTraceEnabled()) {
                throttle.logger.trace("id={} skip, remaining={}", throttle.id, buffer.remaining());
            }
            throttle.throttleWait();
            wrote = 0;
        } else {
            // kick startMillis clock and track totalBytes sent.
            throttle.accountThrottle(ch);
            // When throttled, the Throttle's allowance is passed instead of the buffer's remaining
            // size.
            wrote = writeBuffer(buffer, throttle.throttled ? throttle.allowance : buffer.remaining());
            // kick the bytesSent service
            if (throttle.throttled && wrote > 0) {
                // Usage is reported after each throttled write that sent bytes, and the account is
                // cleared once the buffer is drained.
                throttle.bandwidthMonitor.setUsage(throttle.limit, throttle.startNanos);
                
                if (buffer.remaining() == 0) {
                    // we are done with this write.
                    throttle.bandwidthMonitor.clearAccount(throttle.id);
                }
            
                // Example: 50000 bytes over 400 ms logs Kbps = 50000 * 8 / 400 = 1000.
                if (throttle.debugStartMillis > 0) {
                    // totalBytes debugging
                    throttle.bytesSent += wrote;
                    throttle.debugBytes++;
                    throttle.logger.warn("id={} wrote={}", throttle.id, wrote);
                    long now = System.currentTimeMillis();
                    if (now - throttle.debugStartTime > 1000L) {
                        throttle.logger.warn("id={} totalWrites={} totalBytes={} Kbps={}", throttle.id, throttle.debugBytes,
                            throttle.bytesSent, throttle.bytesSent * 8 / (now - throttle.debugStartMillis));
                        throttle.debugStartTime = now;
                    }
                }
            }
        }
        
        if (logger.isTraceEnabled()) {
            logger.trace("id={} wrote={} remaining={}", id, wrote, buffer.remaining());
        }
        
        // -1 means the client channel reached end of stream, so ret stays true.
        if (wrote == -1) {
            if (logger.isDebugEnabled()) {
                logger.debug("wrote -1 on " + clientChannel.socket());
            }
        } else {
            if (requestHandler != null) {
                requestHandler.startTime = System.currentTimeMillis();
            }
            
            if (logger.isDebugEnabled()) {
                logger.debug("Wrote {} to client", wrote);
            }
            
            // Once writeBuffer is drained: with no handler the request is finished; otherwise the
            // handler is asked to refill the buffer.
            if (writeBuffer.remaining() == 0) {
                if (requestHandler == null) {
                    // done with request
                    if (logger.isDebugEnabled()) {
                        logger.debug("Done with request");
                    }
                    return true;
                }
                requestHandler.writeRequest(writeBuffer);
            }
            
            // Counted after every write that did not return -1, including a write of 0.
            countTunnelBytes(wrote);
            ret = false;
        }
        return ret;
    }

    /**
     * Clears the tracker account, hands the primary handler's key to serverKey with its connection
     * type stashed, returns the handler to the pool, drops any secondary and clears the read
     * buffer; any exception is logged and swallowed so close and unpause still complete.
     */
    public void recycleHandlers() {
        try {
            handlerTracker.clearAccount(this.id);
            if (requestHandler != null) {
                logger.debug("id={} recycling requestHandler", id);
                
                SelectionKey requestHandlerKey = requestHandler.getSelectionKey();
                
                // Logs a warning when an open, unattached serverKey is about to be replaced by a
                // key on a different channel.
                if (serverKey != null && serverKey.channel() != null && serverKey.channel().isOpen() && 
                        requestHandlerKey != null && serverKey.channel() != requestHandlerKey.channel() && serverKey.attachment() == null) {
                    logger.warn("Leaking key1: was {} now {}", serverKey.channel(), requestHandlerKey.channel());
                }
                serverKey = requestHandlerKey;

                // stash connection info now that we are done talking to server (e.g. recycling handler)
                if (serverKey != null) {
                    setStashedConnectionInfo(requestHandler.getConnectionType(), requestHandler.getMethod());
                }

                // Detached only while valid so the old handler no longer receives its events.
                if (serverKey != null && serverKey.isValid()) {
                    serverKey.attach(null);
                }
                
                Exchange oldRequestHandler = requestHandler;
                // The field is cleared before the handler goes back to the pool.
                requestHandler = null;
                if (handlerPool != null) {
                    handlerPool.recycleHandler(oldRequestHandler);
                }
            }
            
            if (secondaryHandler != null) {
                logger.debug("id={} recycling requestHandler2", id);
                secondaryHandler.getSelectionKey();
                secondaryHandler = null;   
            }

            if (readBuffer != null) {
                readBuffer.reset();
            }
        } catch (Exception e) {
            logger.info("Error recycling RequestHandler", e);
        }
    }

    /** Registers the secondary request handler with the selector.
     * @throws IOException */
    public void registerOtherHandler() throws IOException
    {
        // The flag is cleared even when no secondary handler exists.
        if (secondaryHandler != null) {
            logger.warn("id={} registering other request handler", id);
            secondaryHandler.register(selector);
        }
        otherHandlerPending = false;
    }

    public void setStashedConnectionInfo(ConnectionType stashedConnectionType, String method)
    {
        // serverKey and stashedConnectionType need to be in sync
        boolean consistent = (serverKey != null && stashedConnectionType != null) ||
            (serverKey == null && (stashedConnectionType == null || PlatformFlags.isJ2objc()));
        // Holds when the key and the type are both set or both null; under j2objc a type without a
        // key is also accepted.
        Diagnostics.assertWithMessage(consistent, FormatHelper.newBuilder("setStashedConnectionInfo: serverKey=").append(serverKey).append(" type=").append(stashedConnectionType).toString());
        this.stashedConnectionType = stashedConnectionType;
    }

    @Override
    public void onProgress(long bytes)
    {
        logger.trace("onResponseSourceFilled: bytes={}", bytes);
    }

    @Override
    public String toString()
    {
        // Matches the logger name used outside j2objc.
        return getClass().getSimpleName() + id;
    }

    @Override
    public void onSelectorChanged(Selector selector)
    {
    }

    @Override
    public void onComplete()
    {
    }

    @Override
    public int getLocalPort()
    {
        return 6;
    }
}

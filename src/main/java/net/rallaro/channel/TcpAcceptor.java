/*
 * Listening side of the server. register() opens and binds a non-blocking ServerSocketChannel on
 * the configured host and port and registers it for accept events with itself attached. Each ready
 * key handled by processKey accepts one client, counts it with the SocketManager, wraps it into a
 * Selectable through the handler factory and hands that to the dispatcher. Most other Selectable
 * methods return constants or do nothing, so the acceptor never reports itself paused, timed out
 * or finished.
 */
package net.rallaro.channel;

import app.cache.forwarding.CacheRequestRouter;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import app.logging.LoggerProvider;

import org.slf4j.Logger;

public class TcpAcceptor implements Selectable {
    public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(TcpAcceptor.class.getSimpleName());
    public final ServerConfig config;
    public final ChannelContext dispatcher;
    public SocketManager socketManager;
    public ServerSocketChannel serverChannel;

    public TcpAcceptor(ServerConfig config, ChannelContext dispatcher, SocketManager socketManager) {
        this.config = config;
        this.dispatcher = dispatcher;
        this.socketManager = socketManager;
    }

    /**
     * These helper status methods outside Selectable return fixed values regardless of whether
     * serverChannel is open; for example, isOpen stays true after close().
     */
    public boolean isClosed() {
        return false;
    }

    @Override // net.rallaro.channel.Selectable
    public boolean processKey(SelectionKey key) {
        // Rejects a cancelled key or one not ready for accept. This path, like every other path
        // here, returns false.
        if (!key.isValid() || !key.isAcceptable()) {
            LOG.error("Received invalid connection request ");
            return false;
        }
        try {
            // The cast relies on register() attaching this acceptor only to its
            // ServerSocketChannel.
            SocketChannel clientChannel = ((ServerSocketChannel) key.channel()).accept();
            // The open-socket count rises as soon as accept returns, before the connection is
            // wrapped.
            this.socketManager.incrementOpenSocket();
            if (LOG.isDebugEnabled()) {
                LOG.debug("New Connection request... ");
            }
            // handlerFactory must be a CacheRequestRouter and the dispatcher a TcpServer, or these
            // casts throw ClassCastException. dispatch then picks the new connection's worker from
            // that connection's own index.
            Selectable selectable = ((CacheRequestRouter) this.config.handlerFactory).acquireConnection(clientChannel, this.dispatcher);
            ((TcpServer) this.dispatcher).dispatch(selectable);
            return false;
        } catch (IOException e) {
            LOG.error("Can't accept client connection!", e);
            return false;
        }
    }

    public boolean isReadable() {
        return false;
    }

    public boolean isAccepting() {
        return false;
    }

    public void flush() {
    }

    @Override // net.rallaro.channel.Selectable
    public void onSelectorChanged(Selector slave) {
    }

    public void process() {
    }

    @Override // net.rallaro.channel.Selectable
    public int getWorkerIndex() {
        // Always 0, and setWorkerIndex below discards its argument, so TcpServer.dispatch always
        // places the acceptor on worker 0.
        return 0;
    }

    public boolean isWritable() {
        return false;
    }

    @Override // net.rallaro.channel.Selectable
    public void setWorkerIndex(int workerIndex) {
    }

    public boolean isIdle() {
        return false;
    }

    public boolean isPending() {
        return false;
    }

    public boolean isOpen() {
        return true;
    }

    public void expire() {
    }

    public boolean isInterested() {
        return false;
    }

    public void reset() {
    }

    @Override // net.rallaro.channel.Selectable
    public Long getTimeout() {
        // null means no timeout value.
        return null;
    }

    @Override // net.rallaro.channel.Selectable
    public void cancel() {
    }

    @Override // net.rallaro.channel.Selectable
    public void close() {
        // serverChannel is null until register() runs, so close() before registration does
        // nothing. An IOException while closing is dropped without logging.
        if (this.serverChannel != null) {
            try {
                this.serverChannel.close();
                LOG.info("Closed serverSocketChannel");
            } catch (IOException e) {
            }
        }
    }

    public boolean isStopped() {
        return false;
    }

    @Override // net.rallaro.channel.Selectable
    public void register(Selectable.Registration registration) throws IOException {
        try {
            this.serverChannel = ServerSocketChannel.open();
            // Binds with a backlog of 1000 pending connections. serverChannel is assigned before
            // the bind, so it already refers to the opened channel if binding fails.
            this.serverChannel.socket().bind(new InetSocketAddress(this.config.host, this.config.port), 1000);
            this.serverChannel.configureBlocking(false);
            // configureBlocking(false) must come first, because NIO refuses to register a blocking
            // channel. 16 is SelectionKey.OP_ACCEPT, matching the isAcceptable check in
            // processKey.
            this.serverChannel.register(registration.selector, 16, this);
        } catch (IOException e) {
            LOG.error("Can't initResponseParser server connection!", e);
            // Failures are logged and rethrown to the caller.
            throw e;
        }
    }

    @Override // net.rallaro.channel.Selectable
    public boolean isPaused() {
        // Pause, resume, pipelining, cache and tunnel hooks are constant false or empty, because
        // the acceptor carries no request stream of its own.
        return false;
    }

    @Override // net.rallaro.channel.Selectable
    public void unpause() {
    }

    @Override // net.rallaro.channel.Selectable
    public void resume() {
    }

    @Override // net.rallaro.channel.Selectable
    public boolean handlePipelinedRequest() {
        return false;
    }

    @Override // net.rallaro.channel.Selectable
    public boolean isServedFromCache() {
        return false;
    }

    @Override // net.rallaro.channel.Selectable
    public boolean isTunneled() {
        return false;
    }

    @Override // net.rallaro.channel.Selectable
    public boolean isConnected() {
        return true;
    }

    @Override // net.rallaro.channel.Selectable
    public boolean isConnectionTimedOut() {
        return false;
    }

    @Override // net.rallaro.channel.Selectable
    public void onTimeout() {
    }

    @Override // net.rallaro.channel.Selectable
    public boolean hasTimedOut() {
        return false;
    }

    @Override // net.rallaro.channel.Selectable
    public boolean isTimedOut() {
        return false;
    }

    @Override // net.rallaro.channel.Selectable
    public boolean isFinished() {
        return false;
    }

    @Override // net.rallaro.channel.Selectable
    public void recycle() {
    }
}

/*
 * Adds pooling to PacketManager. closeHandler parks TCP connections in an idle queue, and
 * createHandler hands them out again before building new ones. UDP readers are likewise polled
 * from an idle queue before new ones are created and started. New connections get an id from an
 * atomic counter and fresh DcpAuthContext credentials from the store and the session's compression
 * proxy manager. stop stops each idle reader and empties both queues.
 */
package app.dns2;

import com.velledex.common.config.GlobalConfig;

import app.cache.forwarding.ConnectionController;
import app.cache.forwarding.ExchangeMarker;
import app.cache.forwarding.Marker;
import app.cache.forwarding.ProxySession;
import app.cache.manager.ProxyControlBase;
import app.cache.usage.CacheService2;
import auth.proxy.ClientAuthSource;
import auth.proxy.DcpAuthContext;
import net.rallaro.channel.ChannelContext;
import net.rallaro.channel.SocketManager;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;

public class PooledHandlerFactory extends PacketManager {
	public final SocketManager factory;
	/**
	 * Counts connections ever constructed, not those in use; reuse leaves it unchanged.
	 */
	public final AtomicInteger handlerCounter = new AtomicInteger();
	public final Queue<TcpConnection> idleHandlers = new LinkedBlockingDeque<>();
	public final ConcurrentLinkedQueue<Transport> idleReaders = new ConcurrentLinkedQueue<Transport>();
	public final ClientAuthSource store;

	public PooledHandlerFactory(SocketManager factory, ProxySession context, DnsHost writer, ExchangeMarker listener,
								ChannelContext readerFactory, Marker marker, GlobalConfig globalConfig,
								ConnectionController connectivityChecker, DnsManager dohResolver,
								ClientAuthSource store, ProxyControlBase config) {
		super(context, writer, listener, readerFactory, null, globalConfig, connectivityChecker, dohResolver, config);
		this.factory = factory;
		this.store = store;
	}

	@Override
	public TcpConnection createHandler(int handlerId, ProxySession context, DnsHost writer, ExchangeMarker listener, Marker marker, CacheService2 cacheService2) {
		// A pooled connection is reused as it is, keeping the id it was built with.
		TcpConnection handler = this.idleHandlers.poll();
		if (handler == null) {
			int newId = this.handlerCounter.incrementAndGet();

			try {
				DcpAuthContext credentials = new DcpAuthContext(this.store, context.getCompressionProxyManager());
				handler = new TcpConnection(newId, context, writer, listener, this.factory, marker, cacheService2, this.connectivityMonitor, this.selector, credentials, this.notifier);
			} catch (OutOfMemoryError e) {
				Runtime runtime = Runtime.getRuntime();
				LOG.error("OutOfMemory Error ***********");
				LOG.error("VM max heap size: " + runtime.maxMemory());
				LOG.error("VM current heap size: " + runtime.totalMemory());
				LOG.error("Free memory: " + runtime.freeMemory());
				LOG.error("Used VM memory: " + (runtime.totalMemory() - runtime.freeMemory()));
				// For example, after three constructions with two connections parked, this reads
				// "TcpHandlers created:3, tcpQ:2".
				LOG.error(String.format("TcpHandlers created:%d, tcpQ:%d", this.handlerCounter.intValue(), this.idleHandlers.size()));
				throw new IllegalStateException();
			}

			if (LOG.isDebugEnabled()) {
				LOG.debug("Creating new " + handler);
			}
		} else if (LOG.isDebugEnabled()) {
			LOG.debug("Reusing " + handler);
		}

		return handler;
	}

	@Override
	public int getMaxHandlers() {
		// Reports the number of idle pooled connections, not an upper limit.
		return this.idleHandlers.size();
	}

	@Override
	public Transport createUdpReader(InetSocketAddress local, InetSocketAddress remote) {
		Transport reader = this.idleReaders.poll();
		if (reader == null) {
			// Only newly built readers are started here; a reused one is returned without another
			// start call.
			UdpReader newReader = this.readerFactory.createUDPReader(local, remote);
			reader = newReader;
			newReader.start();
			LOG.debug("Adding new UDPReader, port: {}", newReader.getCount());
		} else {
			LOG.debug("Reusing UDPReader, port: {}", reader.getCount());
		}

		return reader;
	}

	@Override
	public void closeHandler(TcpConnection handler, Map<Integer, TcpConnection> openHandlers) {
		super.closeHandler(handler, openHandlers);
		// The contains check, a linear scan, keeps a connection that is closed twice from being
		// parked twice and then handed to two callers.
		if (this.idleHandlers.contains(handler)) {
			LOG.warn("Already recycled: " + handler);
		} else {
			this.idleHandlers.add(handler);
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("TcpHandlers created:%d, tcpQ:%d", this.handlerCounter.intValue(), this.idleHandlers.size()));
			this.logConnectionStates(openHandlers.values());
		}

	}

	@Override
	public void freeUdpReader(Transport reader) {
		super.freeUdpReader(reader);
	}

	@Override
	public void start2() {
		super.start2();
	}

	@Override
	public void stop() {
		// The base class stops first; idle connections are only dropped from the queue, with no
		// call made on them.
		super.stop();
		for (Transport reader : this.idleReaders) {
			reader.stop();
		}

		this.idleReaders.clear();
		this.idleHandlers.clear();
	}
}

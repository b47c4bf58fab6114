/*
 * Builds DoH handlers by delegating to the DnsHost with the factory's fixed dependencies. It then
 * gives each handler a host taken from the resolver connection's getContentType, deferring that
 * step to an address-resolution callback when the value is not yet available. getPriority reports
 * the resolver connection's status code, or DnsManager's DoH port as a fallback.
 */
package app.dns2;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.DnsProtocolConfig;

import app.account.match.ProxyService;
import app.cache.error.WrappedException;
import app.cache.forwarding.CacheRequestRouter;
import app.cache.forwarding.ConnectionController;
import app.cache.manager.StatusReporter;
import app.cache.usage.CacheService2;
import app.net.api.AbstractHttpConnection;
import app.prefs.PreferencesApi;
import app.prefs.ResultCallback;
import net.rallaro.channel.ChannelContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

public class DefaultDohHandlerFactory implements DohHandlerFactory {
	public final AbstractHttpConnection resolverSet;
	public final DnsHost manager;
	public final StatusReporter ipState;
	public final CacheRequestRouter ipFamilySource;
	public final ChannelContext channelFactory;
	public final CacheService2 serviceTimer;
	public final DnsProtocolConfig dnsConfig;
	public final PreferencesApi scheduler;
	public final ProxyService eventCallbacks;

	public DefaultDohHandlerFactory(AbstractHttpConnection resolverSet, DnsHost manager, StatusReporter ipState, CacheRequestRouter ipFamilySource, ChannelContext channelFactory, CacheService2 serviceTimer, DnsProtocolConfig dnsConfig, PreferencesApi scheduler, ProxyService eventCallbacks) {
		this.resolverSet = resolverSet;
		this.manager = manager;
		this.ipState = ipState;
		this.ipFamilySource = ipFamilySource;
		this.channelFactory = channelFactory;
		this.serviceTimer = serviceTimer;
		this.dnsConfig = dnsConfig;
		this.scheduler = scheduler;
		this.eventCallbacks = eventCallbacks;
	}

	@Override
	public int getPriority() {
		// Falls back to the DoH port both when no resolver connection exists and when reading the
		// status code throws WrappedException.
		if (this.resolverSet != null) {
			try {
				return this.resolverSet.getStatusCode();
			} catch (WrappedException e) {
				return DnsManager.getPort(DnsProtocolConfig.SupportedProtocols.DOH);
			}
		} else {
			return DnsManager.getPort(DnsProtocolConfig.SupportedProtocols.DOH);
		}
	}

	/**
	 * Synchronized, so concurrent calls build handlers one at a time.
	 */
	@Override
	public synchronized DohHandler createHandler(final InetSocketAddress remote, InetSocketAddress local, ConnectionController mode, ConnectionType connectionType, HandlerListener listener) {
		final DohHandler handler = this.manager.createDoHHandler(connectionType, remote, local, this.ipState, this.ipFamilySource, this.channelFactory, listener, this.serviceTimer, this.dnsConfig, this.resolverSet, this.scheduler);
		// With no resolver connection, the handler is returned without any host being set.
		if (this.resolverSet != null) {
			String contentType = this.resolverSet.getContentType();
			if (contentType != null) {
				handler.setHost(contentType);
			} else {
				// The handler is returned at once, before this callback runs; the callback ignores
				// the resolved addresses and re-reads getContentType when it fires.
				this.eventCallbacks.resolveAddresses(new ResultCallback<List<InetAddress>>() {
					@Override
					public void callback(List<InetAddress> addrs) {
						handler.setHost(DefaultDohHandlerFactory.this.resolverSet.getContentType());
					}
				});
			}
		}

		return handler;
	}

	@Override
	public DnsProtocolConfig.SupportedProtocols getType() {
		return DnsProtocolConfig.SupportedProtocols.DOH;
	}
}

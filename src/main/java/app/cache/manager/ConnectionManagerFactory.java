/*
 * Dagger factory that builds a ProxyConnectionManager from ten providers. Each get call asks every
 * provider for a value and passes the values in constructor order. Whether the dependencies are
 * shared between the managers it returns therefore depends on the providers.
 */
package app.cache.manager;

import android.content.Context;

import com.velledex.common.config.DataCompressionProxyManager;

import app.cache.CompressionProxyState;
import app.cache.forwarding.DataCompressionListener;
import app.cache.usage.ConnectionStats;
import app.cache.usage.ResponseHandler;
import app.console.ConnectionState;
import app.prefs.NetworkPolicy;
import app.prefs.PreferencesApi;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import javax.inject.Provider;

@DaggerGenerated
public final class ConnectionManagerFactory implements Factory {
	public final Provider<Context> contextProvider;

	public final Provider<CompressionProxyState> handlerConfigProvider;

	public final Provider<ConnectionState> statusProvider;

	public final Provider<PreferencesApi> settingsProvider;

	public final Provider<ConnectionStats> hostProvider;

	public final Provider<DataCompressionListener> sessionProvider;

	public final Provider<NetworkPolicy> timerProvider;

	public final Provider<DataCompressionProxyManager> managerProvider;

	public final Provider<ProxyControlBase> forwardingProvider;

	public final Provider<ResponseHandler> dnsProvider;

	/**
	 * The parameter order is the order in which get passes values to the ProxyConnectionManager
	 * constructor: context, proxy state, connection state, preferences, stats, compression
	 * listener, network policy, proxy manager, proxy control and response handler.
	 */
	public ConnectionManagerFactory(Provider<Context> contextProvider,
			Provider<CompressionProxyState> handlerConfigProvider,
			Provider<ConnectionState> statusProvider,
			Provider<PreferencesApi> settingsProvider,
			Provider<ConnectionStats> hostProvider,
			Provider<DataCompressionListener> sessionProvider,
			Provider<NetworkPolicy> timerProvider,
			Provider<DataCompressionProxyManager> managerProvider,
			Provider<ProxyControlBase> forwardingProvider,
			Provider<ResponseHandler> dnsProvider) {
		this.contextProvider = contextProvider;
		this.handlerConfigProvider = handlerConfigProvider;
		this.statusProvider = statusProvider;
		this.settingsProvider = settingsProvider;
		this.hostProvider = hostProvider;
		this.sessionProvider = sessionProvider;
		this.timerProvider = timerProvider;
		this.managerProvider = managerProvider;
		this.forwardingProvider = forwardingProvider;
		this.dnsProvider = dnsProvider;
	}

	@Override
	public Object get() {
		// Returns Object because the class implements the raw Factory type.
		return new ProxyConnectionManager(
				contextProvider.get(), 
				handlerConfigProvider.get(), 
				statusProvider.get(), 
				settingsProvider.get(), 
				hostProvider.get(), 
				sessionProvider.get(), 
				timerProvider.get(), 
				managerProvider.get(), 
				forwardingProvider.get(), 
				dnsProvider.get());
	}

}

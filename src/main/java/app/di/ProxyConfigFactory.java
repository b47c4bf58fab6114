/*
 * Dagger factory for MmcClient. Each get call takes a HostVerifier from its provider and builds a
 * new client around a fresh DefaultHttpConnection and that verifier.
 */
package app.di;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@DaggerGenerated
public final class ProxyConfigFactory implements Factory<app.console.MmcClient> {
	public final AppModule module;

	public final Provider<app.net.callbacks.HostVerifier> proxyProvider;

	public ProxyConfigFactory(AppModule module, Provider<app.net.callbacks.HostVerifier> proxyProvider) {
		this.module = module;
		this.proxyProvider = proxyProvider;
	}

	@Override
	public app.console.MmcClient get() {
		app.net.callbacks.HostVerifier proxy = proxyProvider.get();
		return Preconditions.checkNotNullFromProvides(
				new app.console.MmcClient(new app.net.callbacks.DefaultHttpConnection(), proxy));
	}
}

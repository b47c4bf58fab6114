package app.core.engine;

import android.content.Context;

import app.account.match.ProxyService;
import app.cache.ConnectionDetailsManager;
import app.cache.manager.ProxyControlBase;
import app.cache.usage.ResponseHandler;
import app.cas.protocol.CasApi;
import app.cas.protocol.CasSupportApi;
import app.di.AppModule;
import app.di.component.VpnDnsResolver;
import app.net.callbacks.Connector;
import app.net.callbacks.HostVerifier;
import app.net.protect.ProtectingSocketFactory;
import app.prefs.PreferencesApi;
import app.report.events.ReportEventListener;
import app.sps.auth.SpsAuthApi;
import com.melvinor.akamai.protocol.wirerepresentation.Validator;
import f.g.m.v4.auth.CompositeAuthenticator;
import f.g.q.client.ClientInfo;
import net.rallaro.channel.SocketProtectorHolder;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides the auth manager: the composite authenticator, resolving and connecting through
 * sockets protected from the VPN, registered on the event bus for the DNS settings changes.
 */
@DaggerGenerated
public final class MobolizeModule_ProvideAuthManagerFactory implements Factory<ProxyService> {
  public final AppModule module;
  public final Provider<PreferencesApi> prefsProvider;
  public final Provider<CasApi> apiClientProvider;
  public final Provider<CasSupportApi> authApiClientProvider;
  public final Provider<SpsAuthApi> clientStateProvider;
  /**
   * Read only to register the authenticator; it is not passed to the authenticator's constructor.
   */
  public final Provider<ResponseHandler> eventBusProvider;
  public final Provider<ProxyControlBase> uiHelperProvider;
  public final Provider<Validator> validatorProvider;
  public final Provider<ClientInfo> clientContextProvider;
  public final Provider<ReportEventListener> subscriptionManagerProvider;
  public final Provider<HostVerifier> protocolSerializerProvider;
  public final Provider<Context> contextProvider;
  public final Provider<Connector> protocolMessageFactoryProvider;
  public final Provider<ConnectionDetailsManager> connectionDetailsManagerProvider;

  public MobolizeModule_ProvideAuthManagerFactory(AppModule module, Provider<PreferencesApi> prefsProvider,
      Provider<CasApi> apiClientProvider, Provider<CasSupportApi> authApiClientProvider,
      Provider<SpsAuthApi> clientStateProvider, Provider<ResponseHandler> eventBusProvider,
      Provider<ProxyControlBase> uiHelperProvider, Provider<Validator> validatorProvider,
      Provider<ClientInfo> clientContextProvider, Provider<ReportEventListener> subscriptionManagerProvider,
      Provider<HostVerifier> protocolSerializerProvider, Provider<Context> contextProvider,
      Provider<Connector> protocolMessageFactoryProvider,
      Provider<ConnectionDetailsManager> connectionDetailsManagerProvider) {
    this.module = module;
    this.prefsProvider = prefsProvider;
    this.apiClientProvider = apiClientProvider;
    this.authApiClientProvider = authApiClientProvider;
    this.clientStateProvider = clientStateProvider;
    this.eventBusProvider = eventBusProvider;
    this.uiHelperProvider = uiHelperProvider;
    this.validatorProvider = validatorProvider;
    this.clientContextProvider = clientContextProvider;
    this.subscriptionManagerProvider = subscriptionManagerProvider;
    this.protocolSerializerProvider = protocolSerializerProvider;
    this.contextProvider = contextProvider;
    this.protocolMessageFactoryProvider = protocolMessageFactoryProvider;
    this.connectionDetailsManagerProvider = connectionDetailsManagerProvider;
  }

  @Override
  public ProxyService get() {
    // Fetched once and used only for the VPN DNS resolver built below.
    Context context = contextProvider.get();
    // The DNS resolver, the protecting socket factory and its protector holder are created on
    // every get() rather than injected, so each authenticator has its own set. Java evaluates the
    // provider calls left to right in argument order.
    CompositeAuthenticator authManager = new CompositeAuthenticator(prefsProvider.get(), apiClientProvider.get(),
        authApiClientProvider.get(), clientStateProvider.get(), uiHelperProvider.get(), validatorProvider.get(),
        clientContextProvider.get(), subscriptionManagerProvider.get(), protocolSerializerProvider.get(),
        new VpnDnsResolver(null, context), protocolMessageFactoryProvider.get(),
        connectionDetailsManagerProvider.get(), new ProtectingSocketFactory(new SocketProtectorHolder()));
    // Registration happens before the authenticator is returned, so it is on the bus before any
    // caller uses it. Each get() registers another authenticator, so repeated calls on an unscoped
    // binding leave several registered.
    eventBusProvider.get().register(authManager);
    // Throws NullPointerException rather than injecting null.
    return Preconditions.checkNotNullFromProvides(authManager);
  }
}

/*
 * Dagger factory that constructs the OpenLanriLixService and then wires an event sink into it.
 * Each get() call pulls one value from every provider in declaration order and passes all of them
 * by position to the service constructor. It then sets a DnsServiceDiscovery, built from the same
 * Context and ConnectionDetailsManager, as the service's eventSink and returns the result. The
 * factory keeps no state besides the module and the providers, so repeated get() calls share
 * instances only if the providers themselves return shared ones.
 */
package app.di.component;

import android.content.Context;

import app.dns.ProtectionStatus;
import app.account.match.ProxyService;
import f.g.q.client.ClientInfo;
import f.g.q.j.database.DaoProvider;
import f.g.k.cacheentry.AbstractCacheListener;
import app.cache.CompressionProxyState;
import app.cache.ConnectionDetailsManager;
import app.cache.forwarding.ConnectionController;
import app.cache.forwarding.DataCompressionListener;
import app.di.ProxyController;
import app.cache.manager.BasePauseService;
import app.cache.manager.DnsServiceDiscovery;
import app.cache.manager.ConnectionStateListener;
import app.cache.manager.ManualModeController;
import app.cache.manager.ProxyControlBase;
import app.cache.manager.ReportSink;
import app.engine.service.control.ProxyServiceManager;
import app.cache.manager.SimRestrictionListener;
import app.prefs.NetworkPolicy;
import app.prefs.PreferencesApi;
import app.prefs.TrialManager;
import app.cache.usage.AgentSettingsListener;
import app.cache.usage.AgentSettingsStore;
import app.cache.usage.ResponseHandler;
import app.cache.usage.SettingsReader;
import app.report.events.ReportEventListener;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Dagger factory that builds a OpenLanriLixService from twenty-four injected dependencies on
 * every get() call.
 */
@DaggerGenerated
public final class ProvideMainModelFactory implements Factory {
  public final VpnModule module;

  /**
   * The Context is the first service argument and is used again to build the DnsServiceDiscovery
   * event sink.
   */
  public final Provider<Context> contextProvider;

  /**
   * get() holds this value through the ReportSink type, so the ProxyServiceManager this returns
   * must also be a ReportSink; it is the second service argument.
   */
  public final Provider<ProxyServiceManager> managerProvider;

  public final Provider<PreferencesApi> settingsProvider;

  public final Provider<AgentSettingsStore> accountProvider;

  /**
   * The same ConnectionDetailsManager instance goes fifth to the service and also into the
   * DnsServiceDiscovery, so both use one object per get() call.
   */
  public final Provider<ConnectionDetailsManager> prefsProvider;

  public final Provider<CompressionProxyState> prefsEditorProvider;

  /**
   * Go by the declared type rather than the field name: this provider yields the NetworkPolicy
   * passed seventh to the service.
   */
  public final Provider<NetworkPolicy> timeProvider;

  public final Provider<ClientInfo> vpnManagerProvider;

  public final Provider<DaoProvider> clientProvider;

  public final Provider<SettingsReader> vpnProvider;

  public final Provider<SimRestrictionListener> statsProvider;

  public final Provider<DataCompressionListener> zoneProvider;

  public final Provider<ResponseHandler> vpnLoaderProvider;

  public final Provider<ConnectionStateListener> ticketProvider;

  public final Provider<AbstractCacheListener> listenerProvider;

  /**
   * Yields the ConnectionController passed sixteenth to the service.
   */
  public final Provider<ConnectionController> accountStoreProvider;

  public final Provider<ProxyController> vpnAddressProvider;

  public final Provider<ManualModeController> logProvider;

  /**
   * Yields the TrialManager passed nineteenth to the service.
   */
  public final Provider<TrialManager> powerProvider;

  public final Provider<ProxyControlBase> connectivityProvider;

  public final Provider<ProxyService> routerProvider;

  public final Provider<ReportEventListener> serviceProvider;

  public final Provider<ProtectionStatus> idProvider;

  public final Provider<AgentSettingsListener> networkProvider;

  /**
   * This parameter order is the order in which get() queries the providers. Apart from the module,
   * it is also the order of the service constructor arguments.
   */
  public ProvideMainModelFactory(VpnModule module, Provider<Context> contextProvider,
      Provider<ProxyServiceManager> managerProvider, Provider<PreferencesApi> settingsProvider,
      Provider<AgentSettingsStore> accountProvider, Provider<ConnectionDetailsManager> prefsProvider,
      Provider<CompressionProxyState> prefsEditorProvider, Provider<NetworkPolicy> timeProvider,
      Provider<ClientInfo> vpnManagerProvider, Provider<DaoProvider> clientProvider,
      Provider<SettingsReader> vpnProvider, Provider<SimRestrictionListener> statsProvider,
      Provider<DataCompressionListener> zoneProvider, Provider<ResponseHandler> vpnLoaderProvider,
      Provider<ConnectionStateListener> ticketProvider,
      Provider<AbstractCacheListener> listenerProvider,
      Provider<ConnectionController> accountStoreProvider,
      Provider<ProxyController> vpnAddressProvider,
      Provider<ManualModeController> logProvider, Provider<TrialManager> powerProvider,
      Provider<ProxyControlBase> connectivityProvider,
      Provider<ProxyService> routerProvider, Provider<ReportEventListener> serviceProvider,
      Provider<ProtectionStatus> idProvider, Provider<AgentSettingsListener> networkProvider) {
    // The constructor only stores the providers; none of them is called until get().
    this.module = module;
    this.contextProvider = contextProvider;
    this.managerProvider = managerProvider;
    this.settingsProvider = settingsProvider;
    this.accountProvider = accountProvider;
    this.prefsProvider = prefsProvider;
    this.prefsEditorProvider = prefsEditorProvider;
    this.timeProvider = timeProvider;
    this.vpnManagerProvider = vpnManagerProvider;
    this.clientProvider = clientProvider;
    this.vpnProvider = vpnProvider;
    this.statsProvider = statsProvider;
    this.zoneProvider = zoneProvider;
    this.vpnLoaderProvider = vpnLoaderProvider;
    this.ticketProvider = ticketProvider;
    this.listenerProvider = listenerProvider;
    this.accountStoreProvider = accountStoreProvider;
    this.vpnAddressProvider = vpnAddressProvider;
    this.logProvider = logProvider;
    this.powerProvider = powerProvider;
    this.connectivityProvider = connectivityProvider;
    this.routerProvider = routerProvider;
    this.serviceProvider = serviceProvider;
    this.idProvider = idProvider;
    this.networkProvider = networkProvider;
  }

  @Override
  public Object get() {
    // Every provider is called once per get(), from top to bottom, before the service exists. If
    // any provider throws, nothing is built and the exception propagates.
    Context context = contextProvider.get();
    ReportSink manager = managerProvider.get();
    PreferencesApi settings = settingsProvider.get();
    AgentSettingsStore account = accountProvider.get();
    ConnectionDetailsManager prefs = prefsProvider.get();
    CompressionProxyState prefsEditor = prefsEditorProvider.get();
    NetworkPolicy time = timeProvider.get();
    ClientInfo vpnManager = vpnManagerProvider.get();
    DaoProvider client = clientProvider.get();
    SettingsReader vpn = vpnProvider.get();
    SimRestrictionListener stats = statsProvider.get();
    DataCompressionListener zone = zoneProvider.get();
    ResponseHandler vpnLoader = vpnLoaderProvider.get();
    ConnectionStateListener ticket = ticketProvider.get();
    AbstractCacheListener listener = listenerProvider.get();
    ConnectionController accountStore = accountStoreProvider.get();
    ProxyController vpnAddress = vpnAddressProvider.get();
    ManualModeController log = logProvider.get();
    TrialManager power = powerProvider.get();
    ProxyControlBase connectivity = connectivityProvider.get();
    ProxyService router = routerProvider.get();
    ReportEventListener service = serviceProvider.get();
    ProtectionStatus id = idProvider.get();
    AgentSettingsListener network = networkProvider.get();
    // The twenty-four arguments are matched by position. Adding or reordering a dependency means
    // changing the field, the constructor parameter, the local and this call together. The result
    // is held as BasePauseService, which gives access to the eventSink field assigned next.
    BasePauseService controller = new OpenLanriLixService(context, manager, settings, account,
        prefs, prefsEditor, time, vpnManager, client, vpn, stats, zone, vpnLoader, ticket, listener, accountStore,
        vpnAddress, log, power, connectivity, router, service, id, network);
    // The notifier is set after construction rather than passed in.
    controller.eventSink = new DnsServiceDiscovery(context, prefs);
    // checkNotNullFromProvides cannot throw here because controller is a freshly constructed
    // object; the service is returned with its eventSink already set.
    return Preconditions.checkNotNullFromProvides(controller);
  }
}

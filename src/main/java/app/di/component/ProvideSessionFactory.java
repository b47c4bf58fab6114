package app.di.component;

import android.content.Context;

import f.g.q.client.ClientInfo;
import f.g.q.j.database.DaoProvider;
import agent.license.message.LicenseMessageFactory;
import app.cache.manager.ProxyStateListener;
import app.prefs.PrefDefaults;
import app.prefs.PreferencesApi;
import app.prefs.SecurityMode;
import app.billing.PlayBillingProvider;
import app.billing2.AndroidBillingProvider;
import app.cache.usage.SettingsReader;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Dagger factory that builds a PlayBillingProvider around a newly created AndroidBillingProvider
 * on every get() call.
 */
@DaggerGenerated
public final class ProvideSessionFactory implements Factory {
  public final VpnModule module;

  public final Provider<Context> contextProvider;

  public final Provider<ClientInfo> vpnConfigProvider;

  public final Provider<DaoProvider> clientProvider;

  public final Provider<PreferencesApi> settingsProvider;

  public final Provider<SettingsReader> vpnProvider;

  public final Provider<ProxyStateListener> addressProvider;

  public final Provider<LicenseMessageFactory> sessionConfigProvider;

  public final Provider<PrefDefaults> stateProvider;

  public ProvideSessionFactory(VpnModule module, Provider<Context> contextProvider,
      Provider<ClientInfo> vpnConfigProvider, Provider<DaoProvider> clientProvider,
      Provider<PreferencesApi> settingsProvider, Provider<SettingsReader> vpnProvider,
      Provider<ProxyStateListener> addressProvider, Provider<LicenseMessageFactory> sessionConfigProvider,
      Provider<PrefDefaults> stateProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.vpnConfigProvider = vpnConfigProvider;
    this.clientProvider = clientProvider;
    this.settingsProvider = settingsProvider;
    this.vpnProvider = vpnProvider;
    this.addressProvider = addressProvider;
    this.sessionConfigProvider = sessionConfigProvider;
    this.stateProvider = stateProvider;
  }

  @Override
  public Object get() {
    Context context = contextProvider.get();
    ClientInfo vpnConfig = vpnConfigProvider.get();
    DaoProvider client = clientProvider.get();
    PreferencesApi settings = settingsProvider.get();
    SettingsReader vpn = vpnProvider.get();
    ProxyStateListener address = addressProvider.get();
    LicenseMessageFactory sessionConfig = sessionConfigProvider.get();
    PrefDefaults state = stateProvider.get();
    // The AndroidBillingProvider is fixed to SecurityMode.SECURE_WIFI and built here, not injected, so each
    // call gets its own instance. The same vpnConfig, client, settings, sessionConfig and vpn
    // objects are shared with the outer factory.
    AndroidBillingProvider productManager = new AndroidBillingProvider(context, vpnConfig, client, settings, sessionConfig, address, vpn, SecurityMode.SECURE_WIFI);
    // Note that the argument order differs from the AndroidBillingProvider constructor call above; state
    // goes only to the outer factory and address only to the AndroidBillingProvider.
    return Preconditions.checkNotNullFromProvides(new PlayBillingProvider(context, vpnConfig, productManager, client, settings, vpn, sessionConfig, state));
  }
}

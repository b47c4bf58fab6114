/*
 * Dagger-generated injector for SecureWifiRetryServerIntentService. It first writes the six
 * inherited fields through RetryServerIntentService_MembersInjector's static setters, then sets
 * its own productManagerFactory. It holds seven providers, one per field, and resolves each once
 * per injectMembers call.
 */
package com.velledex.billing.services;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;

import app.prefs.PreferencesApi;
import app.cache.ConnectionDetailsManager;
import app.cache.manager.ProxyStateListener;
import agent.license.ProductManagerFactory;
import f.g.q.j.database.DaoProvider;
import f.g.q.client.ClientInfo;
import app.cache.usage.SettingsReader;

import javax.inject.Provider;

@DaggerGenerated
public final class SecureWifiRetryServerIntentService_MembersInjector implements MembersInjector<SecureWifiRetryServerIntentService> {
  /**
   * The first six providers match the base injector's fields in type and order.
   */
  private final Provider<ConnectionDetailsManager> connDetailsManagerProvider;

  private final Provider<PreferencesApi> moboSharedPrefsProvider;

  private final Provider<DaoProvider> dataSourceFactoryProvider;

  private final Provider<SettingsReader> telephonyManagerProvider;

  private final Provider<ProxyStateListener> platformRestrictionsProvider;

  private final Provider<ClientInfo> clientContextProvider;

  /**
   * The only provider for a field declared in the subclass itself.
   */
  private final Provider<ProductManagerFactory> productManagerFactoryProvider;

  /**
   * Only stores the seven providers; none is called here.
   */
  public SecureWifiRetryServerIntentService_MembersInjector(
      Provider<ConnectionDetailsManager> connDetailsManagerProvider,
      Provider<PreferencesApi> moboSharedPrefsProvider,
      Provider<DaoProvider> dataSourceFactoryProvider, Provider<SettingsReader> telephonyManagerProvider,
      Provider<ProxyStateListener> platformRestrictionsProvider,
      Provider<ClientInfo> clientContextProvider,
      Provider<ProductManagerFactory> productManagerFactoryProvider) {
    this.connDetailsManagerProvider = connDetailsManagerProvider;
    this.moboSharedPrefsProvider = moboSharedPrefsProvider;
    this.dataSourceFactoryProvider = dataSourceFactoryProvider;
    this.telephonyManagerProvider = telephonyManagerProvider;
    this.platformRestrictionsProvider = platformRestrictionsProvider;
    this.clientContextProvider = clientContextProvider;
    this.productManagerFactoryProvider = productManagerFactoryProvider;
  }

  /**
   * Static factory that passes all seven providers unchanged, in order, to the constructor.
   */
  public static MembersInjector<SecureWifiRetryServerIntentService> create(
      Provider<ConnectionDetailsManager> connDetailsManagerProvider,
      Provider<PreferencesApi> moboSharedPrefsProvider,
      Provider<DaoProvider> dataSourceFactoryProvider,
      Provider<SettingsReader> telephonyManagerProvider,
      Provider<ProxyStateListener> platformRestrictionsProvider,
      Provider<ClientInfo> clientContextProvider,
      Provider<ProductManagerFactory> productManagerFactoryProvider) {
    return new SecureWifiRetryServerIntentService_MembersInjector(connDetailsManagerProvider, moboSharedPrefsProvider, dataSourceFactoryProvider, telephonyManagerProvider, platformRestrictionsProvider, clientContextProvider, productManagerFactoryProvider);
  }

  /**
   * Inherited fields are written first, in the base injector's order, through its setters, so only
   * that class assigns those fields.
   */
  @Override
  public void injectMembers(SecureWifiRetryServerIntentService instance) {
    RetryServerIntentService_MembersInjector.injectConnDetailsManager(instance, connDetailsManagerProvider.get());
    RetryServerIntentService_MembersInjector.injectMoboSharedPrefs(instance, moboSharedPrefsProvider.get());
    RetryServerIntentService_MembersInjector.injectDataSourceFactory(instance, dataSourceFactoryProvider.get());
    RetryServerIntentService_MembersInjector.injectTelephonyManager(instance, telephonyManagerProvider.get());
    RetryServerIntentService_MembersInjector.injectPlatformRestrictions(instance, platformRestrictionsProvider.get());
    RetryServerIntentService_MembersInjector.injectClientContext(instance, clientContextProvider.get());
    // Resolved last, so if this binding fails the six inherited fields are already assigned.
    injectProductManagerFactory(instance, productManagerFactoryProvider.get());
  }

  /**
   * Assigns the subclass's own field, for which the base injector has no setter.
   */
  @InjectedFieldSignature("com.velledex.billing.services.SecureWifiRetryServerIntentService.productManagerFactory")
  public static void injectProductManagerFactory(SecureWifiRetryServerIntentService instance,
      ProductManagerFactory productManagerFactory) {
    instance.productManagerFactory = productManagerFactory;
  }
}

/*
 * Dagger-generated injector for the six @Inject fields of RetryServerIntentService. The
 * constructor keeps one Provider per field, and injectMembers calls each provider once and writes
 * the value through a public static setter. SecureWifiRetryServerIntentService_MembersInjector
 * calls these setters to fill the inherited fields, so their names and signatures must stay as
 * they are. foregrounder has no provider here; onCreate assigns it.
 */
package com.velledex.billing.services;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;

import app.prefs.PreferencesApi;
import app.cache.ConnectionDetailsManager;
import app.cache.manager.ProxyStateListener;
import f.g.q.j.database.DaoProvider;
import f.g.q.client.ClientInfo;
import app.cache.usage.SettingsReader;

import javax.inject.Provider;

@DaggerGenerated
public final class RetryServerIntentService_MembersInjector implements MembersInjector<RetryServerIntentService> {
  /**
   * Final, and set once in the constructor, like the five provider fields below it.
   */
  private final Provider<ConnectionDetailsManager> connDetailsManagerProvider;

  private final Provider<PreferencesApi> moboSharedPrefsProvider;

  private final Provider<DaoProvider> dataSourceFactoryProvider;

  private final Provider<SettingsReader> telephonyManagerProvider;

  private final Provider<ProxyStateListener> platformRestrictionsProvider;

  private final Provider<ClientInfo> clientContextProvider;

  /**
   * Only stores the providers; none is called until injectMembers runs.
   */
  public RetryServerIntentService_MembersInjector(Provider<ConnectionDetailsManager> connDetailsManagerProvider,
      Provider<PreferencesApi> moboSharedPrefsProvider,
      Provider<DaoProvider> dataSourceFactoryProvider, Provider<SettingsReader> telephonyManagerProvider,
      Provider<ProxyStateListener> platformRestrictionsProvider,
      Provider<ClientInfo> clientContextProvider) {
    this.connDetailsManagerProvider = connDetailsManagerProvider;
    this.moboSharedPrefsProvider = moboSharedPrefsProvider;
    this.dataSourceFactoryProvider = dataSourceFactoryProvider;
    this.telephonyManagerProvider = telephonyManagerProvider;
    this.platformRestrictionsProvider = platformRestrictionsProvider;
    this.clientContextProvider = clientContextProvider;
  }

  /**
   * Static factory that passes its six providers unchanged, in the same order, to the constructor.
   */
  public static MembersInjector<RetryServerIntentService> create(Provider<ConnectionDetailsManager> connDetailsManagerProvider,
      Provider<PreferencesApi> moboSharedPrefsProvider,
      Provider<DaoProvider> dataSourceFactoryProvider, Provider<SettingsReader> telephonyManagerProvider,
      Provider<ProxyStateListener> platformRestrictionsProvider,
      Provider<ClientInfo> clientContextProvider) {
    return new RetryServerIntentService_MembersInjector(connDetailsManagerProvider, moboSharedPrefsProvider, dataSourceFactoryProvider, telephonyManagerProvider, platformRestrictionsProvider, clientContextProvider);
  }

  /**
   * Resolves all six providers again on every call, in declaration order, from connection details
   * to client info. If one throws, the fields after it are not assigned by this call.
   */
  @Override
  public void injectMembers(RetryServerIntentService instance) {
    injectConnDetailsManager(instance, connDetailsManagerProvider.get());
    injectMoboSharedPrefs(instance, moboSharedPrefsProvider.get());
    injectDataSourceFactory(instance, dataSourceFactoryProvider.get());
    injectTelephonyManager(instance, telephonyManagerProvider.get());
    injectPlatformRestrictions(instance, platformRestrictionsProvider.get());
    injectClientContext(instance, clientContextProvider.get());
  }

  /**
   * Public and static, so the subclass injector can write this inherited field without a setter of
   * its own.
   */
  @InjectedFieldSignature("com.velledex.billing.services.RetryServerIntentService.connDetailsManager")
  public static void injectConnDetailsManager(RetryServerIntentService instance,
      ConnectionDetailsManager connDetailsManager) {
    instance.connDetailsManager = connDetailsManager;
  }

  @InjectedFieldSignature("com.velledex.billing.services.RetryServerIntentService.moboSharedPrefs")
  public static void injectMoboSharedPrefs(RetryServerIntentService instance,
      PreferencesApi moboSharedPrefs) {
    instance.moboSharedPrefs = moboSharedPrefs;
  }

  @InjectedFieldSignature("com.velledex.billing.services.RetryServerIntentService.dataSourceFactory")
  public static void injectDataSourceFactory(RetryServerIntentService instance,
      DaoProvider dataSourceFactory) {
    instance.dataSourceFactory = dataSourceFactory;
  }

  /**
   * The field named telephonyManager has type SettingsReader; the setter assigns whatever value it
   * is given.
   */
  @InjectedFieldSignature("com.velledex.billing.services.RetryServerIntentService.telephonyManager")
  public static void injectTelephonyManager(RetryServerIntentService instance,
      SettingsReader telephonyManager) {
    instance.telephonyManager = telephonyManager;
  }

  @InjectedFieldSignature("com.velledex.billing.services.RetryServerIntentService.platformRestrictions")
  public static void injectPlatformRestrictions(RetryServerIntentService instance,
      ProxyStateListener platformRestrictions) {
    instance.platformRestrictions = platformRestrictions;
  }

  /**
   * The annotation names the exact field assigned; the setter overwrites any value already there.
   */
  @InjectedFieldSignature("com.velledex.billing.services.RetryServerIntentService.clientContext")
  public static void injectClientContext(RetryServerIntentService instance,
      ClientInfo clientContext) {
    instance.clientContext = clientContext;
  }
}

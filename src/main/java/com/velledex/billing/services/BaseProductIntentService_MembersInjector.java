/*
 * Dagger-generated injector that fills the three @Inject fields of BaseProductIntentService. It
 * keeps one Provider per field from construction and asks each for a value once per injectMembers
 * call. The per-field setters are public and static, so other generated code can write these
 * fields without an instance of this class. Each setter is a plain field assignment, with no
 * reflection involved.
 */
package com.velledex.billing.services;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;

import app.prefs.PreferencesApi;
import f.g.q.j.database.DaoProvider;
import f.g.q.client.ClientInfo;

import javax.inject.Provider;

@DaggerGenerated
public final class BaseProductIntentService_MembersInjector implements MembersInjector<BaseProductIntentService> {
  /**
   * Final, and set once in the constructor in parameter order, like the two provider fields below.
   */
  private final Provider<PreferencesApi> moboSharedPrefsProvider;

  private final Provider<ClientInfo> clientContextProvider;

  private final Provider<DaoProvider> dataUsageDataSourceFactoryProvider;

  public BaseProductIntentService_MembersInjector(Provider<PreferencesApi> moboSharedPrefsProvider,
      Provider<ClientInfo> clientContextProvider,
      Provider<DaoProvider> dataUsageDataSourceFactoryProvider) {
    this.moboSharedPrefsProvider = moboSharedPrefsProvider;
    this.clientContextProvider = clientContextProvider;
    this.dataUsageDataSourceFactoryProvider = dataUsageDataSourceFactoryProvider;
  }

  /**
   * Static factory that passes its three providers unchanged, in the same order, to the
   * constructor.
   */
  public static MembersInjector<BaseProductIntentService> create(
      Provider<PreferencesApi> moboSharedPrefsProvider,
      Provider<ClientInfo> clientContextProvider,
      Provider<DaoProvider> dataUsageDataSourceFactoryProvider) {
    return new BaseProductIntentService_MembersInjector(moboSharedPrefsProvider, clientContextProvider, dataUsageDataSourceFactoryProvider);
  }

  /**
   * Resolves all three providers again on every call, in field declaration order. If one throws,
   * the fields after it are not assigned by this call.
   */
  @Override
  public void injectMembers(BaseProductIntentService instance) {
    injectMoboSharedPrefs(instance, moboSharedPrefsProvider.get());
    injectClientContext(instance, clientContextProvider.get());
    injectDataUsageDataSourceFactory(instance, dataUsageDataSourceFactoryProvider.get());
  }

  /**
   * The annotation records the fully qualified field this setter writes; the setter overwrites any
   * value already there.
   */
  @InjectedFieldSignature("com.velledex.billing.services.BaseProductIntentService.moboSharedPrefs")
  public static void injectMoboSharedPrefs(BaseProductIntentService instance,
      PreferencesApi moboSharedPrefs) {
    instance.moboSharedPrefs = moboSharedPrefs;
  }

  @InjectedFieldSignature("com.velledex.billing.services.BaseProductIntentService.clientContext")
  public static void injectClientContext(BaseProductIntentService instance,
      ClientInfo clientContext) {
    instance.clientContext = clientContext;
  }

  @InjectedFieldSignature("com.velledex.billing.services.BaseProductIntentService.dataUsageDataSourceFactory")
  public static void injectDataUsageDataSourceFactory(BaseProductIntentService instance,
      DaoProvider dataUsageDataSourceFactory) {
    instance.dataUsageDataSourceFactory = dataUsageDataSourceFactory;
  }
}

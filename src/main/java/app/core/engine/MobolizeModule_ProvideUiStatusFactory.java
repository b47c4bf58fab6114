package app.core.engine;

import app.account.match.ProxyService;
import app.cache.manager.ProxyControlBase;
import app.di.AppModule;
import app.notify.status.StatusNotifier;
import app.di.ProxyController;
import app.dns.ProtectionStatus;
import app.prefs.PreferencesApi;
import app.sps.auth.SpsAuthApi;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides the UI status of the features.
 */
@DaggerGenerated
public final class MobolizeModule_ProvideUiStatusFactory implements Factory {
  public final AppModule module;

  public final Provider<PreferencesApi> prefsProvider;

  public final Provider<ProxyController> featureManagerProvider;

  public final Provider<ProxyControlBase> uiHelperProvider;

  public final Provider<ProtectionStatus> protectionControllerProvider;

  public final Provider<SpsAuthApi> clientStateProvider;

  public final Provider<ProxyService> authManagerProvider;

  /**
   * The constructor only stores the providers. Each dependency is fetched when get() runs, not
   * when the factory is built.
   */
  public MobolizeModule_ProvideUiStatusFactory(AppModule module, Provider<PreferencesApi> prefsProvider, Provider<ProxyController> featureManagerProvider, Provider<ProxyControlBase> uiHelperProvider, Provider<ProtectionStatus> protectionControllerProvider, Provider<SpsAuthApi> clientStateProvider, Provider<ProxyService> authManagerProvider) {
    this.module = module;
    this.prefsProvider = prefsProvider;
    this.featureManagerProvider = featureManagerProvider;
    this.uiHelperProvider = uiHelperProvider;
    this.protectionControllerProvider = protectionControllerProvider;
    this.clientStateProvider = clientStateProvider;
    this.authManagerProvider = authManagerProvider;
  }

  @Override
  public Object get() {
    // Each get() builds a new StatusNotifier. Arguments go in constructor order: preferences,
    // feature manager, UI helper, protection status, client state.
    return Preconditions.checkNotNullFromProvides(new StatusNotifier(prefsProvider.get(), featureManagerProvider.get(),
        uiHelperProvider.get(), protectionControllerProvider.get(), clientStateProvider.get()));
  }
}

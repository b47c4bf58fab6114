package app.core.engine;

import android.content.Context;
import app.cache.usage.ResponseHandler;
import app.di.AppModule;
import app.di.ProxyController;
import app.prefs.NetworkPolicy;
import app.prefs.PrefDefaults;
import app.prefs.PrefStore;
import app.prefs.PreferencesApi;
import app.report.events.ReportEventListener;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides the feature manager.
 */
@DaggerGenerated
public final class MobolizeModule_ProvideFeatureManagerFactory implements Factory {
  public final AppModule module;

  public final Provider<Context> contextProvider;

  public final Provider<PreferencesApi> prefsProvider;

  public final Provider<ResponseHandler> eventBusProvider;

  public final Provider<PrefStore> prefStoreProvider;

  public final Provider<PrefDefaults> defaultsProvider;

  public final Provider<ReportEventListener> subscriptionManagerProvider;

  public final Provider<NetworkPolicy> policyProvider;

  /**
   * Only stores the providers; none is resolved until get().
   */
  public MobolizeModule_ProvideFeatureManagerFactory(AppModule module, Provider<Context> contextProvider, Provider<PreferencesApi> prefsProvider, Provider<ResponseHandler> eventBusProvider, Provider<PrefStore> prefStoreProvider, Provider<PrefDefaults> defaultsProvider, Provider<ReportEventListener> subscriptionManagerProvider, Provider<NetworkPolicy> policyProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.prefsProvider = prefsProvider;
    this.eventBusProvider = eventBusProvider;
    this.prefStoreProvider = prefStoreProvider;
    this.defaultsProvider = defaultsProvider;
    this.subscriptionManagerProvider = subscriptionManagerProvider;
    this.policyProvider = policyProvider;
  }

  /**
   * Java evaluates the arguments left to right, so the six providers are called in this order. A
   * provider with side effects, such as one that registers a listener, runs before the providers
   * after it.
   */
  @Override
  public Object get() {
    return Preconditions.checkNotNullFromProvides(new ProxyController(prefsProvider.get(), eventBusProvider.get(),
        prefStoreProvider.get(), defaultsProvider.get(), subscriptionManagerProvider.get(), policyProvider.get()));
  }
}

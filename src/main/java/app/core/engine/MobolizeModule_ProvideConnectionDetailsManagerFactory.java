package app.core.engine;

import app.cache.ConnectionDetailsManager;
import app.cache.manager.ProxyConnectionManager;
import app.cache.manager.SsidSessionTracker;
import app.cache.usage.AgentSettingsStore;
import app.di.AppModule;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides the connection details manager.
 */
@DaggerGenerated
public final class MobolizeModule_ProvideConnectionDetailsManagerFactory implements Factory {
  public final AppModule module;

  public final Provider<ProxyConnectionManager> implProvider;

  public final Provider<SsidSessionTracker> reporterProvider;

  public final Provider<AgentSettingsStore> ssidPreferencesProvider;

  public MobolizeModule_ProvideConnectionDetailsManagerFactory(AppModule module, Provider<ProxyConnectionManager> implProvider, Provider<SsidSessionTracker> reporterProvider, Provider<AgentSettingsStore> ssidPreferencesProvider) {
    this.module = module;
    this.implProvider = implProvider;
    this.reporterProvider = reporterProvider;
    this.ssidPreferencesProvider = ssidPreferencesProvider;
  }

  @Override
  public Object get() {
    // The cast needs the ProxyConnectionManager binding to implement ConnectionDetailsManager;
    // otherwise get() throws ClassCastException. The connection manager object itself is returned,
    // not a wrapper.
    return Preconditions.checkNotNullFromProvides((ConnectionDetailsManager) implProvider.get());
  }
}

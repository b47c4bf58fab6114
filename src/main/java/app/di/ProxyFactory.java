/*
 * Supplies the ProtectionStatusSource by returning the ProtectionStatus from the injected provider
 * unchanged. The graph's ProtectionStatus therefore also answers requests for
 * ProtectionStatusSource.
 */
package app.di;

import app.dns.ProtectionStatus;
import f.g.setup.ProtectionStatusSource;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ProxyFactory implements Factory<ProtectionStatusSource> {
  public final AppModule module;

  public final Provider<ProtectionStatus> providerSource;

  public ProxyFactory(AppModule module, Provider<ProtectionStatus> providerSource) {
    this.module = module;
    this.providerSource = providerSource;
  }

  @Override
  public ProtectionStatusSource get() {
    // This is the same provider type that AgentSettingsListenerFactory reads, so both bindings can
    // resolve to one instance.
    ProtectionStatus source = providerSource.get();
    return Preconditions.checkNotNullFromProvides(source);
  }
}

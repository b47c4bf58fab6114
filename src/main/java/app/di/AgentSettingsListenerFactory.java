/*
 * Supplies the app's AgentSettingsListener by handing back the ProtectionStatus that the injected
 * provider returns. No new object is made, so whatever ProtectionStatus the graph holds also
 * serves as the AgentSettingsListener.
 */
package app.di;

import app.dns.ProtectionStatus;
import app.cache.usage.AgentSettingsListener;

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
public final class AgentSettingsListenerFactory implements Factory<AgentSettingsListener> {
  public final AppModule module;

  public final Provider<ProtectionStatus> providerSource;

  public AgentSettingsListenerFactory(AppModule module, Provider<ProtectionStatus> providerSource) {
    this.module = module;
    this.providerSource = providerSource;
  }

  @Override
  public AgentSettingsListener get() {
    // The assignment type-checks only because ProtectionStatus is an AgentSettingsListener
    // subtype, and the same instance is returned unchanged.
    ProtectionStatus source = providerSource.get();
    return Preconditions.checkNotNullFromProvides(source);
  }
}

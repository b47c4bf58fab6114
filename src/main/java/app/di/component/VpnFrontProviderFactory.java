/*
 * Dagger factory that binds ClientInfo by returning the VpnFrontConfig taken from its provider
 * unchanged.
 */
package app.di.component;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.Objects;

import javax.inject.Provider;

@DaggerGenerated
public final class VpnFrontProviderFactory implements Factory {
  public final VpnModule module;

  public final Provider<VpnFrontConfig> frontProvider;

  public VpnFrontProviderFactory(VpnModule module, Provider<VpnFrontConfig> frontProvider) {
    this.module = module;
    this.frontProvider = frontProvider;
  }

  @Override
  public Object get() {
    VpnModule module = this.module;
    VpnFrontConfig frontConfig = frontProvider.get();
    // The module is only checked for null; the result does not depend on it, and
    // checkNotNullFromProvides throws if the provider returned null.
    Objects.requireNonNull(module);
    return Preconditions.checkNotNullFromProvides(frontConfig);
  }
}

/*
 * Dagger factory that provides ServiceProvider as a new VpnManagerRegistry on each get call.
 */
package app.di.component;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.Objects;

@DaggerGenerated
public final class VpnManagerRegistryFactory implements Factory {
  public final VpnModule module;

  public VpnManagerRegistryFactory(VpnModule module) {
    this.module = module;
  }

  @Override
  public Object get() {
    VpnModule module = this.module;
    Objects.requireNonNull(module);
    // Without a scope on this binding, two callers would get separate registries, each with its
    // own managers.
    return Preconditions.checkNotNullFromProvides(new VpnManagerRegistry(module));
  }
}

/*
 * Dagger factory that returns a new VpnEventListener on each get(), built from the module this
 * factory was created with.
 */
package app.di.component;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

@DaggerGenerated
public final class ProvideStatusFactory implements Factory {
  public final VpnModule module;

  public ProvideStatusFactory(VpnModule module) {
    this.module = module;
  }

  @Override
  public Object get() {
    return Preconditions.checkNotNullFromProvides(new VpnEventListener(module));
  }
}

/*
 * Dagger factory that returns a brand-new XStreamSerializer on each get(); building it takes no
 * dependencies.
 */
package app.di.component;

import app.console.XStreamSerializer;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

@DaggerGenerated
public final class ProvideDefaultFactory implements Factory {
  public final VpnModule module;

  public ProvideDefaultFactory(VpnModule module) {
    this.module = module;
  }

  @Override
  public Object get() {
    return Preconditions.checkNotNullFromProvides(new XStreamSerializer());
  }
}

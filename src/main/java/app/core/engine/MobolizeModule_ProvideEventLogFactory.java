package app.core.engine;

import app.di.AppModule;
import f.g.m.v4.blocked.UidFilter;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides the event log.
 */
@DaggerGenerated
public final class MobolizeModule_ProvideEventLogFactory implements Factory {
  public final AppModule module;

  public MobolizeModule_ProvideEventLogFactory(AppModule module) {
    this.module = module;
  }

  /**
   * Has no inputs and returns a new UidFilter on every call, so filters from separate calls are
   * distinct objects.
   */
  @Override
  public Object get() {
    return Preconditions.checkNotNullFromProvides(new UidFilter());
  }
}

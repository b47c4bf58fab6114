package app.core.engine;

import app.di.AppModule;
import f.g.m.v4.blocked.ThreadedBlockedTrafficTester;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides the event registry.
 */
@DaggerGenerated
public final class MobolizeModule_ProvideEventRegistryFactory implements Factory {
  public final AppModule module;

  public MobolizeModule_ProvideEventRegistryFactory(AppModule module) {
    this.module = module;
  }

  /**
   * Takes no inputs and returns a new ThreadedBlockedTrafficTester on every call; nothing here
   * shares one tester between callers.
   */
  @Override
  public Object get() {
    return Preconditions.checkNotNullFromProvides(new ThreadedBlockedTrafficTester());
  }
}

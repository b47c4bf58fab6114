package app.core.engine;

import app.cache.usage.EventBusResponseHandler;
import app.di.AppModule;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides the app's event bus.
 */
@DaggerGenerated
public final class MobolizeModule_ProvideEventBusFactory implements Factory {
  public final AppModule module;

  public MobolizeModule_ProvideEventBusFactory(AppModule module) {
    this.module = module;
  }

  /**
   * Every call builds a new handler named "default", so two calls never return the same bus
   * instance.
   */
  @Override
  public Object get() {
    return Preconditions.checkNotNullFromProvides(new EventBusResponseHandler("default"));
  }
}

package app.core.engine;

import android.content.Context;
import app.activity.ActivityUpdates;
import app.di.AppModule;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides the monitor of the device's activity (moving, still) that the screen receiver starts.
 */
@DaggerGenerated
public final class MobolizeModule_ProvideConnectionMonitorFactory implements Factory {
  public final AppModule module;

  public final Provider<Context> contextProvider;

  public MobolizeModule_ProvideConnectionMonitorFactory(AppModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public Object get() {
    // Each get() builds a new monitor on the Context binding. The starter and any later stopper
    // share one monitor only if this binding is scoped.
    return Preconditions.checkNotNullFromProvides(new ActivityUpdates(contextProvider.get()));
  }
}

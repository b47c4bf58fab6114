package app.core.engine;

import android.content.Context;

import app.di.AppModule;
import app.di.GpsLocationListener;
import app.prefs.EventSink;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides the GPS location.
 */
@DaggerGenerated
public final class MobolizeModule_ProvideGpsLocationFactory implements Factory<EventSink> {
  public final AppModule module;

  public final Provider<Context> contextProvider;

  public MobolizeModule_ProvideGpsLocationFactory(AppModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  /**
   * Typed as EventSink, so callers see only that interface; each call builds a new
   * GpsLocationListener over the provider's current Context.
   */
  @Override
  public EventSink get() {
    return Preconditions.checkNotNullFromProvides(new GpsLocationListener(contextProvider.get()));
  }
}

package app.core.engine;

import app.console.PostIntervals;
import app.console.PostScheduler;
import app.di.AppModule;
import app.prefs.Clock;
import app.prefs.PreferencesApi;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides the scheduler of the management console's posts.
 */
@DaggerGenerated
public final class MobolizeModule_ProvideDnsProxyFactory implements Factory {
  public final AppModule module;

  public final Provider<Clock> clockProvider;

  public final Provider<PostIntervals> intervalsProvider;

  public final Provider<PreferencesApi> prefsProvider;

  public MobolizeModule_ProvideDnsProxyFactory(AppModule module, Provider<Clock> clockProvider, Provider<PostIntervals> intervalsProvider, Provider<PreferencesApi> prefsProvider) {
    this.module = module;
    this.clockProvider = clockProvider;
    this.intervalsProvider = intervalsProvider;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public Object get() {
    // Timing comes from the injected Clock and PostIntervals. Each get() builds a new scheduler,
    // and two schedulers share interval settings only when PostIntervals hands both the same
    // object.
    return Preconditions.checkNotNullFromProvides(new PostScheduler(clockProvider.get(), intervalsProvider.get(),
        prefsProvider.get()));
  }
}

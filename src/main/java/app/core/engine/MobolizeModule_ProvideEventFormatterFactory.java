package app.core.engine;

import android.content.Context;
import app.di.AppModule;
import app.identity.NotificationSender;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides the event formatter that posts the events' notifications.
 */
@DaggerGenerated
public final class MobolizeModule_ProvideEventFormatterFactory implements Factory {
  public final AppModule module;

  public final Provider<Context> contextProvider;

  public MobolizeModule_ProvideEventFormatterFactory(AppModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  /**
   * Each call builds a new NotificationSender over whatever Context the provider returns at that
   * moment; no sender is cached in this factory.
   */
  @Override
  public Object get() {
    return Preconditions.checkNotNullFromProvides(new NotificationSender(contextProvider.get()));
  }
}

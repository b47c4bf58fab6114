package app.core.engine;

import android.content.Context;
import app.di.AppModule;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides the application context that the module holds.
 */
@DaggerGenerated
public final class MobolizeModule_ProvideContextFactory implements Factory {
  public final AppModule module;

  public MobolizeModule_ProvideContextFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public Object get() {
    // Returns the module's application field. If the module holds null there, this throws
    // NullPointerException instead of injecting null.
    return Preconditions.checkNotNullFromProvides(module.application);
  }
}

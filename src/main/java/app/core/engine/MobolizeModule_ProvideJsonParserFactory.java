package app.core.engine;

import app.di.AppModule;
import app.json.JsonParserImpl;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides the JSON parser.
 */
@DaggerGenerated
public final class MobolizeModule_ProvideJsonParserFactory implements Factory {
  public final AppModule module;

  public MobolizeModule_ProvideJsonParserFactory(AppModule module) {
    this.module = module;
  }

  /**
   * Has no dependencies and returns a new JsonParserImpl on every call.
   */
  @Override
  public Object get() {
    return Preconditions.checkNotNullFromProvides(new JsonParserImpl());
  }
}

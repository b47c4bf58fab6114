package app.core.engine;

import android.content.Context;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Creates the proc stats reader on every get().
 */
@DaggerGenerated
public final class ProcStatsReader_Factory implements Factory<ProcStatsReader> {
  public final Provider<Context> contextProvider;

  public ProcStatsReader_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ProcStatsReader get() {
    // Nothing is cached: each get() asks the context provider again and returns a new reader.
    return new ProcStatsReader(contextProvider.get());
  }
}

package app.core.engine;

import app.cache.usage.ResponseHandler;
import app.di.AppModule;
import app.net.stats.ProcNetUidResolver;
import app.prefs.PreferencesApi;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides the proc reader: the resolver of a socket's owning app, enabled, with the proc tables
 * not (yet) turned off; it turns them off itself when they can't be read.
 */
@DaggerGenerated
public final class MobolizeModule_ProvideProcReaderFactory implements Factory<ProcNetUidResolver> {
  public final AppModule module;

  public final Provider<ResponseHandler> eventBusProvider;

  public final Provider<PreferencesApi> prefsProvider;

  public final Provider<ProcStatsReader> procStatsReaderProvider;

  public MobolizeModule_ProvideProcReaderFactory(AppModule module, Provider<ResponseHandler> eventBusProvider,
      Provider<PreferencesApi> prefsProvider, Provider<ProcStatsReader> procStatsReaderProvider) {
    this.module = module;
    this.eventBusProvider = eventBusProvider;
    this.prefsProvider = prefsProvider;
    this.procStatsReaderProvider = procStatsReaderProvider;
  }

  @Override
  public ProcNetUidResolver get() {
    // The reader is fetched once, so the context, package manager and shared UID names all come
    // from the same ProcStatsReader.
    ProcStatsReader reader = procStatsReaderProvider.get();
    // The two literal flags are fixed here rather than read from preferences, so every resolver
    // starts in the state the class comment describes.
    return Preconditions.checkNotNullFromProvides(new ProcNetUidResolver(reader.context, reader.getPackageManager(),
        reader.getSharedUidNames(), false, true));
  }
}

package app.core.engine;

import android.content.Context;

import app.cache.manager.ExclusionList;
import app.core.main.manager.TelephonyHelper;
import app.di.AppModule;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides the telephony notifier (TelephonyHelper) over the event notification manager's exclusion list.
 */
@DaggerGenerated
public final class MobolizeModule_ProvideTelephonyNotifierFactory implements Factory {
  public final AppModule module;

  public final Provider<Context> contextProvider;

  public final Provider<ExclusionList> exclusionListProvider;

  public MobolizeModule_ProvideTelephonyNotifierFactory(AppModule module, Provider<Context> contextProvider,
      Provider<ExclusionList> exclusionListProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.exclusionListProvider = exclusionListProvider;
  }

  @Override
  public Object get() {
    // Each get() makes a new TelephonyHelper from the context and the exclusion list, so two calls
    // give two helpers. A null result would throw NullPointerException.
    return Preconditions.checkNotNullFromProvides(
        new TelephonyHelper(contextProvider.get(), exclusionListProvider.get()));
  }
}

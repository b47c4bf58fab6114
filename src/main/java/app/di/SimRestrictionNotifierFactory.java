/*
 * Builds the SimRestrictionListener as a SimRestrictionNotifier. On each get() call it takes a
 * Context, preferences, an ExclusionList and a ProxyControlBase from their providers and passes
 * them to the notifier's constructor. It logs the new notifier at debug level and returns it.
 */
package app.di;

import android.content.Context;

import app.prefs.PreferencesApi;
import app.cache.manager.ExclusionList;
import app.cache.manager.ProxyControlBase;
import app.cache.manager.SimRestrictionListener;
import app.cache.manager.SimRestrictionNotifier;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class SimRestrictionNotifierFactory implements Factory<SimRestrictionListener> {
  public final AppModule module;

  public final Provider<Context> contextProvider;

  public final Provider<PreferencesApi> settingsProvider;

  public final Provider<ExclusionList> simStateProvider;

  public final Provider<ProxyControlBase> restrictionProvider;

  public SimRestrictionNotifierFactory(AppModule module, Provider<Context> contextProvider,
      Provider<PreferencesApi> settingsProvider, Provider<ExclusionList> simStateProvider,
      Provider<ProxyControlBase> restrictionProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.settingsProvider = settingsProvider;
    this.simStateProvider = simStateProvider;
    this.restrictionProvider = restrictionProvider;
  }

  @Override
  public SimRestrictionListener get() {
    // The four values are fetched in constructor order, once per call.
    Context context = contextProvider.get();
    PreferencesApi settings = settingsProvider.get();
    ExclusionList simState = simStateProvider.get();
    ProxyControlBase restriction = restrictionProvider.get();
    // The argument order is context, settings, simState, restriction. simStateProvider yields an
    // ExclusionList and restrictionProvider yields a ProxyControlBase, whatever their field names
    // suggest.
    SimRestrictionNotifier notifier = new SimRestrictionNotifier(context, settings, simState, restriction);
    // The notifier is passed to the logger as an argument, so its toString runs only if debug
    // logging is enabled.
    AppModule.log.debug("provideSimRestrictionNotifier: {}", notifier);
    return Preconditions.checkNotNullFromProvides(notifier);
  }
}

package app.core.engine.service;

import android.content.Context;
import app.prefs.PreferencesApi;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Creates the platform restrictions on every get().
 */
@DaggerGenerated
public final class PlatformRestrictionsImpl_Factory implements Factory {
  public final Provider<Context> contextProvider;

  public final Provider<PreferencesApi> prefsProvider;

  public PlatformRestrictionsImpl_Factory(Provider<Context> contextProvider, Provider<PreferencesApi> prefsProvider) {
    this.contextProvider = contextProvider;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public Object get() {
    // Each get() makes a new instance whose enabled flag starts false. A value set on one instance
    // is not seen through another.
    return new PlatformRestrictionsImpl(contextProvider.get(), prefsProvider.get());
  }
}

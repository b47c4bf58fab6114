/*
 * Dagger factory that builds a new LicenseMessageFactory on each get() call. It pulls a Context,
 * SettingsReader, PreferencesApi and MmcClient from their providers. Only the Context's package
 * name is passed on, not the Context itself.
 */
package app.di.component;

import android.content.Context;

import agent.license.message.LicenseMessageFactory;
import app.prefs.PreferencesApi;
import app.cache.usage.SettingsReader;
import app.console.MmcClient;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@DaggerGenerated
public final class ProvideConfigFactory implements Factory {
  public final VpnModule module;

  public final Provider<Context> contextProvider;

  public final Provider<SettingsReader> vpnProvider;

  public final Provider<PreferencesApi> settingsProvider;

  public final Provider<MmcClient> reporterProvider;

  public ProvideConfigFactory(VpnModule module, Provider<Context> contextProvider,
      Provider<SettingsReader> vpnProvider, Provider<PreferencesApi> settingsProvider,
      Provider<MmcClient> reporterProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.vpnProvider = vpnProvider;
    this.settingsProvider = settingsProvider;
    this.reporterProvider = reporterProvider;
  }

  @Override
  public Object get() {
    // Each provider is queried once per get(), in declaration order; whether that gives a fresh or
    // shared instance depends on how that provider is bound.
    Context context = contextProvider.get();
    SettingsReader vpnInfo = vpnProvider.get();
    PreferencesApi settings = settingsProvider.get();
    MmcClient reporter = reporterProvider.get();
    // checkNotNullFromProvides throws if the value is null, but a freshly constructed object never
    // is, so the new factory is always returned.
    return Preconditions.checkNotNullFromProvides(new LicenseMessageFactory(context.getPackageName(), vpnInfo, settings, reporter));
  }
}

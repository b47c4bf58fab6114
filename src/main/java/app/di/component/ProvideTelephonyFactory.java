/*
 * Dagger factory that builds a TelephonySettingsReader on each get() call. It uses the injected
 * Context, PreferencesApi and TelephonyHelper, plus a TelephonyManager that it looks up from that
 * Context rather than receiving by injection.
 */
package app.di.component;

import android.content.Context;
import android.telephony.TelephonyManager;

import app.core.main.TelephonySettingsReader;
import app.core.main.manager.TelephonyHelper;
import app.prefs.PreferencesApi;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@DaggerGenerated
public final class ProvideTelephonyFactory implements Factory {
  public final VpnModule module;

  public final Provider<Context> contextProvider;

  public final Provider<PreferencesApi> settingsProvider;

  public final Provider<TelephonyHelper> telephonyProvider;

  public ProvideTelephonyFactory(VpnModule module, Provider<Context> contextProvider,
      Provider<PreferencesApi> settingsProvider, Provider<TelephonyHelper> telephonyProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.settingsProvider = settingsProvider;
    this.telephonyProvider = telephonyProvider;
  }

  @Override
  public Object get() {
    Context context = contextProvider.get();
    PreferencesApi settings = settingsProvider.get();
    TelephonyHelper helper = telephonyProvider.get();
    // "phone" is the key Context.TELEPHONY_SERVICE names, so this fetches the platform
    // TelephonyManager; the cast relies on that key mapping to that class.
    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService("phone");
    // The null check covers only the new reader, not the TelephonyManager passed into it.
    return Preconditions.checkNotNullFromProvides(new TelephonySettingsReader(context, telephonyManager, settings, helper));
  }
}

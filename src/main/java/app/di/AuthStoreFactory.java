/*
 * Builds the ClientAuthSource binding: it takes a context, preferences and parser from their
 * providers and wires them into a new EncryptedAuthStore. It then tries to restore saved auths. It
 * decrypts the string stored under "auths" and passes the result to restoreAuths. If decryption
 * throws, the store is returned as it is, with nothing restored. Each get call creates a fresh
 * store.
 */
package app.di;

import android.content.Context;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.Objects;

import javax.inject.Provider;

import auth.proxy.ClientAuthSource;
import auth.storage.EncryptedAuthStore;
import app.json.JsonParser;
import app.prefs.PreferencesApi;

@DaggerGenerated
public final class AuthStoreFactory implements Factory {
   public final AppModule module;
   public final Provider<Context> contextProvider;
   public final Provider<PreferencesApi> settingsProvider;
   public final Provider<JsonParser> errorTrackerProvider;

   public AuthStoreFactory(AppModule module, Provider<Context> contextProvider, Provider<PreferencesApi> settingsProvider, Provider<JsonParser> errorTrackerProvider) {
      this.module = module;
      this.contextProvider = contextProvider;
      this.settingsProvider = settingsProvider;
      this.errorTrackerProvider = errorTrackerProvider;
   }

   @Override
   public Object get() {
      AppModule module = this.module;
      Context context = this.contextProvider.get();
      PreferencesApi settings = this.settingsProvider.get();
      JsonParser errorTracker = this.errorTrackerProvider.get();
      // The module is only checked for null here; nothing else in this method reads it.
      Objects.requireNonNull(module);
      EncryptedAuthStore store = new EncryptedAuthStore(context);
      // Both fields are assigned before the store is read or decrypted, so restoreAuths runs on a
      // fully wired store.
      store.prefs = settings;
      store.config = errorTracker;
      String auths;
      try {
         // A missing "auths" key yields the empty string, which still goes through decrypt rather
         // than being skipped.
         auths = store.decrypt(store.prefs2.getString("auths", ""));
      } catch (Exception e) {
         // Saved auths that cannot be decrypted are not loaded
         EncryptedAuthStore.logger.debug("error decrypt prefs");
         return (ClientAuthSource) Preconditions.checkNotNullFromProvides(store);
      }
      // This is reached only when decrypt returned without throwing.
      store.restoreAuths(auths);
      return (ClientAuthSource) Preconditions.checkNotNullFromProvides(store);
   }
}

/*
 * Supplies the ScanListener binding. On each get it takes the BlacklistUpdater from its provider,
 * logs it at debug level and returns that same object as the listener. So whatever the updater
 * provider yields is also what scan events reach.
 */
package app.di;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.Objects;

import javax.inject.Provider;

import app.blacklist.BlacklistUpdater;
import app.device.identity.ScanListener;

@DaggerGenerated
public final class BlacklistUpdaterFactory implements Factory {
   public final AppModule module;
   public final Provider<BlacklistUpdater> blacklistUpdaterProvider;

   public BlacklistUpdaterFactory(AppModule module, Provider<BlacklistUpdater> blacklistUpdaterProvider) {
      this.module = module;
      this.blacklistUpdaterProvider = blacklistUpdaterProvider;
   }

   @Override
   public Object get() {
      AppModule module = this.module;
      BlacklistUpdater updater = this.blacklistUpdaterProvider.get();
      Objects.requireNonNull(module);
      // The updater's toString is logged on every get call, not once.
      AppModule.logger.debug("provideDomainBlacklistUpdater: {}", updater.toString());
      // The cast means the updater must implement ScanListener, or this line throws
      // ClassCastException.
      return (ScanListener) Preconditions.checkNotNullFromProvides(updater);
   }
}

/*
 * Supplies the HostVerifier binding. Each get call checks the module and returns a new
 * CertificatePinVerifier, so callers do not share one instance.
 */
package app.di;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.Objects;

import app.alerts.CertificatePinVerifier;
import app.net.callbacks.HostVerifier;

@DaggerGenerated
public final class DefaultServiceFactory implements Factory {
   public final AppModule module;

   public DefaultServiceFactory(AppModule module) {
      this.module = module;
   }

   @Override
   public Object get() {
      Objects.requireNonNull(this.module);
      return (HostVerifier) Preconditions.checkNotNullFromProvides(new CertificatePinVerifier());
   }
}

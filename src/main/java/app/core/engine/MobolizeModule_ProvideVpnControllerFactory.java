package app.core.engine;

import app.core.engine.service.DefaultVpnController;
import app.core.engine.service.VpnController;
import app.di.AppModule;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides the VPN controller: the default one.
 */
@DaggerGenerated
public final class MobolizeModule_ProvideVpnControllerFactory implements Factory<VpnController> {
  public final AppModule module;

  public final Provider<DefaultVpnController> controllerProvider;

  public MobolizeModule_ProvideVpnControllerFactory(AppModule module,
      Provider<DefaultVpnController> controllerProvider) {
    this.module = module;
    this.controllerProvider = controllerProvider;
  }

  @Override
  public VpnController get() {
    // Binds the VpnController interface to whatever the DefaultVpnController provider yields. A
    // null from it fails here with NullPointerException rather than later at its first use.
    return Preconditions.checkNotNullFromProvides(controllerProvider.get());
  }
}

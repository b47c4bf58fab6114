package app.core.engine;

import app.cache.manager.ServiceController;
import app.core.engine.service.SoftwareUpdateControllerImpl;
import app.di.AppModule;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides the software update controller.
 */
@DaggerGenerated
public final class MobolizeModule_ProvideSoftwareUpdateControllerFactory implements Factory<ServiceController> {
  public final AppModule module;

  public final Provider<SoftwareUpdateControllerImpl> implProvider;

  public MobolizeModule_ProvideSoftwareUpdateControllerFactory(AppModule module,
      Provider<SoftwareUpdateControllerImpl> implProvider) {
    this.module = module;
    this.implProvider = implProvider;
  }

  /**
   * Exposes the implementation only as ServiceController; the run-time cast throws
   * ClassCastException if the instance is not one.
   */
  @Override
  public ServiceController get() {
    return Preconditions.checkNotNullFromProvides((ServiceController) implProvider.get());
  }
}

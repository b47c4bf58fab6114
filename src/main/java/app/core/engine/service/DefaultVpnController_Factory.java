package app.core.engine.service;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

/**
 * Creates the default VPN controller on every get(); it has no inputs, so one factory instance
 * serves every component.
 */
@DaggerGenerated
public final class DefaultVpnController_Factory implements Factory<DefaultVpnController> {
  @Override
  public DefaultVpnController get() {
    return new DefaultVpnController();
  }

  /**
   * create() always returns the same instance. The holder class delays making it until first use,
   * and JVM class initialization makes that thread-safe.
   */
  public static DefaultVpnController_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static final class InstanceHolder {
    public static final DefaultVpnController_Factory INSTANCE = new DefaultVpnController_Factory();
  }
}

/*
 * Holds a single service state for network traffic redirecting, set at construction or later
 * through the setter, and accepts any value on validation.
 */
package com.velledex.common.config;

import app.prefs.ServiceState2;

public class NetworkTrafficRedirectingStateConfig implements MoboConfigBase {

  private ServiceState2 networkTrafficRedirectingState;

  public NetworkTrafficRedirectingStateConfig(ServiceState2 networkTrafficRedirectingState) {
    this.networkTrafficRedirectingState = networkTrafficRedirectingState;
  }

  public ServiceState2 getNetworkTrafficRedirectingState() {
    return networkTrafficRedirectingState;
  }

  public void setNetworkTrafficRedirectingState(ServiceState2 state) {
    this.networkTrafficRedirectingState = state;
  }

  /**
   * Empty, so even a null state passes.
   */
  @Override
  public void validate() throws IllegalArgumentException {
  }
}

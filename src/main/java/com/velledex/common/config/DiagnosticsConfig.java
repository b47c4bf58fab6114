/*
 * Flags for which diagnostics get logged: installed packages, off by default, and network
 * properties, on by default.
 */
package com.velledex.common.config;

import app.prefs.Diagnostics;

public class DiagnosticsConfig implements MoboConfigBase
{
  private boolean logInstalledPackages = false;
  private boolean logNetworkProperties = true;

  public DiagnosticsConfig()
  {
  }

  public boolean isLogInstalledPackages()
  {
    return logInstalledPackages;
  }

  public boolean isLogNetworkProperties()
  {
    // The Diagnostics debug flag forces network property logging on even when this config turns it
    // off.
    return logNetworkProperties || Diagnostics.debugEnabled;
  }

  public void setLogInstalledPackages(boolean logInstalledPackages)
  {
    this.logInstalledPackages = logInstalledPackages;
  }

  public void setLogNetworkProperties(boolean logNetworkProperties)
  {
    this.logNetworkProperties = logNetworkProperties;
  }

  @Override
  public void validate() throws IllegalArgumentException
  {
  }
}

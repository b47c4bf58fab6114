/*
 * Base whitelist config holding an optimization level, 7 by default, that acts as a bit mask of
 * enabled capabilities; equals and hashCode cover only that level.
 */
package com.velledex.common.config;

import app.util.HashBuilder;

public class DataWhitelistConfig implements MoboConfigBase
{

  private int optimizationLevel = 7;

  public DataWhitelistConfig()
  {
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof DataWhitelistConfig))
      return false;

    if (o == this)
      return true;

    DataWhitelistConfig c = (DataWhitelistConfig) o;
    return c.optimizationLevel == this.optimizationLevel;
  }

  public int getOptimizationLevel()
  {
    return optimizationLevel;
  }

  public int hashCode()
  {
    HashBuilder builder = new HashBuilder(17, 31);
    builder.appendInt(optimizationLevel);
    return builder.total;
  }

  public boolean isCapabilityEnabled(int capability)
  {
    // Any shared bit enables a capability: against the default 7, capability 4 gives 4 and is
    // enabled, 8 gives 0 and is not, and 12 is enabled through its 4 bit.
    return (capability & optimizationLevel) > 0;
  }

  public void setOptimizationLevel(int optimizationLevel)
  {
    this.optimizationLevel = optimizationLevel;
  }

  public void validate() throws IllegalArgumentException
  {
  }
}

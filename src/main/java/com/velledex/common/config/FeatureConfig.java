/*
 * Holds four independent feature switches. All four default to enabled, and validate() accepts any
 * combination.
 */
package com.velledex.common.config;

public class FeatureConfig implements MoboConfigBase
{
    private boolean secureEnabled = true;
    private boolean optimizeEnabled = true;
    private boolean bondEnabled = true;
    private boolean blockEnabled = true;

    /**
     * Keeps all four switches at their default of true.
     */
    public FeatureConfig() {}

    public boolean isBlockEnabled() {
        return this.blockEnabled;
    }

    public boolean isBondEnabled() {
        return this.bondEnabled;
    }

    public boolean isOptimizeEnabled()
    {
        return this.optimizeEnabled;
    }

    public boolean isSecureEnabled() {
        return this.secureEnabled;
    }

    public void setBlockEnabled(boolean enabled)
    {
        this.blockEnabled = enabled;
    }

    public void setBondEnabled(boolean enabled)
    {
        this.bondEnabled = enabled;
    }

    public void setOptimizeEnabled(boolean enabled)
    {
        this.optimizeEnabled = enabled;
    }

    public void setSecureEnabled(boolean enabled)
    {
        this.secureEnabled = enabled;
    }

    /**
     * Sets all four switches at once, overriding every default.
     */
    public FeatureConfig(boolean secureEnabled, boolean optimizeEnabled, boolean bondEnabled, boolean blockEnabled)
    {
        this.secureEnabled = secureEnabled;
        this.optimizeEnabled = optimizeEnabled;
        this.bondEnabled = bondEnabled;
        this.blockEnabled = blockEnabled;
    }

    /**
     * Has nothing to check, since every combination of the four booleans is allowed.
     */
    @Override
    public void validate() throws IllegalArgumentException
    {
    }
}

/*
 * Holds the optimization settings as plain mutable values: a level string, a roaming-only flag and
 * three Wi-Fi permission flags. They are read and written through paired getters and setters, or
 * all set at once through the five-argument constructor. Nothing is checked, because validate
 * returns at once, so any level string, including null, is accepted.
 */
package com.velledex.common.config;

/**
 * Configuration class for the optimization settings.
 *
 */
public class OptimizeConfig implements MoboConfigBase {

    /**
     * Both level constants are strings, so comparing the stored level against them needs equals
     * rather than identity.
     */
    public final static String OPTIMIZATION_LEVEL_DISABLED = "0";

    public final static String OPTIMIZATION_LEVEL_DEFAULT = "9";

    /**
     * Starts as null under the empty constructor, so a config built that way and never given a
     * level matches neither constant.
     */
    private String level = null;

    private boolean isRoamingOnly = false;

    private boolean allowWifiCaching = false;

    private boolean allowWifiCompression = false;

    private boolean allowWifiThrottling = false;

    /**
     * Empty constructor.
     *
     */
    public OptimizeConfig() {
    }

    public String getLevel() {
        return level;
    }

    public boolean isAllowWifiCaching() {
        return allowWifiCaching;
    }

    public boolean isAllowWifiCompression() {
        return allowWifiCompression;
    }

    public boolean isAllowWifiThrottling() {
        return allowWifiThrottling;
    }

    public boolean isRoamingOnly() {
        return isRoamingOnly;
    }

    public void setAllowWifiCaching(final boolean allowWifiCaching) {
        this.allowWifiCaching = allowWifiCaching;
    }

    public void setAllowWifiCompression(final boolean allowWifiCompression) {
        this.allowWifiCompression = allowWifiCompression;
    }

    public void setAllowWifiThrottling(final boolean allowWifiThrottling) {
        this.allowWifiThrottling = allowWifiThrottling;
    }

    public void setLevel(final String level) {
        this.level = level;
    }

    public void setRoamingOnly(final boolean isRoamingOnly) {
        this.isRoamingOnly = isRoamingOnly;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        // No rule is enforced; every combination of level and flags passes.
        return;
    }

    /**
     * Constructor to set the configuration options.
     *
     * @param level
     *            The optimization level; OPTIMIZATION_LEVEL_DISABLED disables optimization.
     * @param isRoamingOnly
     *            If true then only optimize while the device is roaming.
     */
    public OptimizeConfig(final String level, final boolean isRoamingOnly, final boolean allowWifiCaching,
            final boolean allowWifiCompression, final boolean allowWifiThrottling) {
        super();
        // Each argument is stored unchanged; the three Wi-Fi flags follow the two documented
        // parameters in the same order as the fields.
        this.level = level;
        this.isRoamingOnly = isRoamingOnly;
        this.allowWifiCaching = allowWifiCaching;
        this.allowWifiCompression = allowWifiCompression;
        this.allowWifiThrottling = allowWifiThrottling;
    }

}

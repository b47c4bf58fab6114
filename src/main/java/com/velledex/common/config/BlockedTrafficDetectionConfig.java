/*
 * Groups the rules that decide whether a failed or odd-looking connection was blocked: exception
 * rules inspect a thrown exception, and response rules inspect an HTTP response. Each check
 * returns true on the first matching rule. It returns false when detection is disabled, which is
 * the default, or when the input or rule array is null. validate forwards to every rule and runs
 * whether or not detection is enabled.
 */
package com.velledex.common.config;

import app.net.callbacks.HttpResponse;

public class BlockedTrafficDetectionConfig implements MoboConfigBase {


    private boolean enabled = false;

    /**
     * Empty arrays by default, so an enabled config with no rules reports nothing as blocked.
     */
    private BlockedTrafficResponseConfig[] blockedTrafficResponseConfigs = new BlockedTrafficResponseConfig[0];

    private BlockedTrafficExceptionConfig[] blockedTrafficExceptionConfigs = new BlockedTrafficExceptionConfig[0];
    private String testUrl = "http://www.gstatic.com/generate_204";
    private long overrideHttpsConnectionTimeout = 10000L;

    public BlockedTrafficExceptionConfig[] getBlockedTrafficExceptionConfigs() {
        return blockedTrafficExceptionConfigs;
    }

    public BlockedTrafficResponseConfig[] getBlockedTrafficResponseConfigs() {
        return blockedTrafficResponseConfigs;
    }

    public long getOverrideHttpsConnectionTimeout() {
        return overrideHttpsConnectionTimeout;
    }

    public String getTestUrl() {
        return testUrl;
    }

    /**
     * The flag is passed to each rule, and rules limited to tunneled traffic ignore exceptions
     * when it is false.
     */
    public boolean isBlockedTrafficException(boolean forTunneldTraffic, Exception e) {
        if (!enabled || e == null || blockedTrafficExceptionConfigs == null) {
            return false;
        }
        for (BlockedTrafficExceptionConfig btec : blockedTrafficExceptionConfigs) {
            if (btec.isBlocked(forTunneldTraffic, e)) {
                return true;
            }
        }
        return false;
    }

    public boolean isBlockedTrafficResponse(HttpResponse resp) {
        if (!enabled || resp == null || blockedTrafficResponseConfigs == null) {
            return false;
        }
        for (BlockedTrafficResponseConfig htrc : blockedTrafficResponseConfigs) {
            // No request or browser flag array is passed, so the rule's browser check is skipped
            // and only status code, headers and body decide.
            if (htrc.isBlocked(resp, null, null)) {
                return true;
            }
        }
        return false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setBlockedTrafficExceptionConfigs(BlockedTrafficExceptionConfig[] blockedTrafficExceptionConfigs) {
        this.blockedTrafficExceptionConfigs = blockedTrafficExceptionConfigs;
    }

    public void setBlockedTrafficResponseConfigs(BlockedTrafficResponseConfig[] blockedTrafficResponseConfigs) {
        this.blockedTrafficResponseConfigs = blockedTrafficResponseConfigs;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setOverrideHttpsConnectionTimeout(long overrideHttpsConnectionTimeout) {
        this.overrideHttpsConnectionTimeout = overrideHttpsConnectionTimeout;
    }

    public void setTestUrl(String testUrl) {
        this.testUrl = testUrl;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        // Null arrays are skipped here as in the check methods. Each rule may throw on a bad
        // setting, such as an invalid regex.
        if (blockedTrafficResponseConfigs != null) {
            for (BlockedTrafficResponseConfig config : blockedTrafficResponseConfigs) {
                config.validate();
            }
        }
        if (blockedTrafficExceptionConfigs != null) {
            for (BlockedTrafficExceptionConfig config : blockedTrafficExceptionConfigs) {
                config.validate();
            }
        }
    }

}

package com.velledex.common.config;

/**
 * Traffic to throttle: the content types and domains of the base config, optionally limited to
 * one app (by package name).
 */
public class BandwidthManagedRequestConfig extends BandwidthManagedConfigBase {
    private static final long serialVersionUID = 1L;

    /**
     * Package name of the one app the rule is limited to.
     */
    private String app;

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }
}

/*
 * Root of the configuration tree, holding app configs, auth configs, the global config, proxy
 * settings and localized text. validate walks the tree top-down and stops at the first child that
 * rejects its values. Lookups pick app and auth entries by name or login URL and throw
 * WrappedException when nothing matches. A current version string is held statically alongside the
 * instance data.
 */
package com.velledex.common.config;

import app.util.StringUtils;
import app.prefs.SurveyTrialManager;
import app.cache.error.WrappedException;

public class MoboConfig implements MoboConfigBase {
    private static final long serialVersionUID = -1610030955580478174L;
    private static final String DEFAULT_APPNAME = AppConfig.AppConfigName.GENERIC.getName();
    private static String currentVersion = "0.0.0.0";
    private static final Class<?>[] unused = new Class[]{CacheConfig.class, CacheGetConfig.class, AppConfigId.class, ProxyConfig.class, SimRestrictionConfig.class, MoboAccountInfo.class, AccountInfoConfig.class, SurveyTrialManager.class, BandwidthManagementConfig.class, DnsConfig.class, DnsProtocolConfig.class, DnsConfig.DnsMethods.class, BillingConfig.class, LocalizedTextConfig.class, BrandingConfig.StatusBarTextColor.class};
    private AppConfig[] apps;
    private AuthConfig[] auths;
    private AppConfig defaultApp;
    private GlobalConfig global;
    private ProxyConfig proxy;
    private LocalizedTextConfig localizedText = new LocalizedTextConfig();

    public static String getCurrentVersion() {
        return currentVersion;
    }

    public static void setCurrentVersion(String ver) {
        currentVersion = ver;
    }

    /**
     * "*" matches any entry, so it gives true only when at least one app exists; other names match
     * through StringUtils.isEqual. The apps array must be set, because the loop iterates it
     * directly.
     */
    public boolean existsAppType(String app) {
        for (AppConfig conf : getApps()) {
            if ("*".equals(app) || StringUtils.isEqual(app, conf.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first match in array order, so "*" yields the first app.
     */
    public AppConfig getApp(String app) throws WrappedException {
        for (AppConfig conf : getApps()) {
            if ("*".equals(app) || StringUtils.isEqual(app, conf.getName())) {
                return conf;
            }
        }
        throw new WrappedException("App config not found: " + app);
    }

    public AppConfig[] getApps() {
        return this.apps;
    }

    public AuthConfig getAuthByName(String driverName) throws WrappedException {
        // A null auths array is treated as empty, so the lookup then throws WrappedException;
        // otherwise the first match in array order wins.
        for (AuthConfig ac : this.auths == null ? new AuthConfig[0] : this.auths) {
            // Matching ignores case. A null entry name throws NullPointerException.
            if (ac.getName().equalsIgnoreCase(driverName)) {
                return ac;
            }
        }
        throw new WrappedException("No auth config matches name: " + driverName);
    }

    public AuthConfig getAuthByUrl(String url) throws WrappedException {
        for (AuthConfig ac : this.auths == null ? new AuthConfig[0] : this.auths) {
            // Each entry's form auth decides whether the URL is its login URL, and the first entry
            // that accepts wins.
            if (ac.getFormAuth().isLoginUrl(url)) {
                return ac;
            }
        }
        throw new WrappedException("No auth config matches URL: " + url);
    }

    public AuthConfig[] getAuths() {
        return this.auths;
    }

    /**
     * Synchronized, so concurrent first calls resolve the default only once. Falls back to the
     * first app when none is named DEFAULT_APPNAME. The choice is cached, so a later setApps does
     * not change it. This needs a non-empty apps array, which validate enforces.
     */
    public synchronized AppConfig getDefaultApp() {
        if (this.defaultApp == null) {
            try {
                this.defaultApp = getApp(DEFAULT_APPNAME);
            } catch (WrappedException e) {
                this.defaultApp = this.apps[0];
            }
        }
        return this.defaultApp;
    }

    public GlobalConfig getGlobal() {
        return this.global;
    }

    public LocalizedTextConfig getLocalizedText() {
        return this.localizedText;
    }

    public ProxyConfig getProxy() {
        // Creates a default ProxyConfig when none is set, so callers never receive null.
        if (this.proxy == null) {
            this.proxy = new ProxyConfig();
        }
        return this.proxy;
    }

    public void setApps(AppConfig[] apps) {
        this.apps = apps;
    }

    public void setAuths(AuthConfig[] auths) {
        this.auths = auths;
    }

    public void setGlobal(GlobalConfig global) {
        this.global = global;
    }

    public void setLocalizedText(LocalizedTextConfig config) {
        this.localizedText = config;
    }

    public void setProxy(ProxyConfig proxy) {
        this.proxy = proxy;
    }

    @Override
    public void validate() {
        // Order matters: global is validated first and must be set. Then apps must be present and
        // each must be valid, and auths are optional. A missing proxy is replaced by a default
        // before its check, and localized text is checked last.
        this.global.validate();
        if (this.apps == null || this.apps.length == 0) {
            throw new IllegalArgumentException("No apps configured");
        }
        int len = this.apps.length;
        for (int i = 0; i < len; i++) {
            this.apps[i].validate();
        }
        if (this.auths != null) {
            for (AuthConfig authConfig : this.auths) {
                authConfig.validate();
            }
        }
        if (this.proxy == null) {
            this.proxy = new ProxyConfig();
        }
        this.proxy.validate();
        this.localizedText.validate();
    }
}

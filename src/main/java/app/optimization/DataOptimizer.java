/*
 * Decides which data-saving capabilities are in force, using preferences, a roaming flag and an
 * optional global whitelist config. Each capability check pairs a preference level with getName()
 * not being "0", or else accepts any whitelist entry that enables the same capability number.
 * apply() combines these checks with per-connection Wi-Fi preferences. The constructor does not
 * set globalConfig, so until it is assigned the whitelists count for nothing and preferences alone
 * decide. updateWhitelistedApps resolves whitelist app names to uids through the AppIdResolver and
 * has effect only once globalConfig holds an app whitelist.
 */
package app.optimization;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.DataWhitelistAppConfig;
import com.velledex.common.config.DataWhitelistConfig;
import com.velledex.common.config.DataWhitelistDomainConfig;
import com.velledex.common.config.GlobalConfig;

import app.bandwidth.AppIdResolver;
import app.cache.error.WrappedException;
import app.cache.usage.QuotaTracker;
import app.di.ProxyController;
import app.logging.LoggerProvider;
import app.net.callbacks.HttpRequest;
import app.prefs.ConnectionTypeInfo;
import app.prefs.NetworkPolicy;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;

import java.sql.SQLException;
import java.util.HashSet;

import javax.inject.Inject;

import org.slf4j.Logger;

public class DataOptimizer implements NetworkPolicy {
    public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(DataOptimizer.class.getSimpleName());
    public final PreferencesApi settings;
    public final AppIdResolver uidResolver;
    public final QuotaTracker quota;
    /**
     * Set only through setEnabled and false by default; getName reads it to lift the roaming-only
     * gate.
     */
    public boolean roaming;
    public GlobalConfig globalConfig;

    @Inject
    public DataOptimizer(PreferencesApi prefs, AppIdResolver resolver, QuotaTracker quota) {
        this.roaming = false;
        this.settings = prefs;
        this.uidResolver = resolver;
        this.quota = quota;
    }

    @Override
    public String getName() {
        // With the flag false and OPTIMIZATION_ROAMING_ONLY set, the level is forced to "0". For
        // example, roaming false with roaming-only true gives "0", so each capability method falls
        // back to its whitelist check alone.
        if (!this.roaming && this.settings.getBoolean(PrefKey.OPTIMIZATION_ROAMING_ONLY)) {
            LOG.error("getOptimizationLevel() isRoaming: " + this.roaming + ", isRoamingOnly: " + this.settings.getBoolean(PrefKey.OPTIMIZATION_ROAMING_ONLY));
            return "0";
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("getOptimizationLevel() optimizationLevel: " + this.settings.getString(PrefKey.OPTIMIZATION_LEVEL));
        }
        return this.settings.getString(PrefKey.OPTIMIZATION_LEVEL);
    }

    @Override
    public boolean isEnabled() {
        // Data saver must be allowed, level 1 set and the level not "0". Otherwise any whitelist
        // entry enabling capability 1 still makes this true, bypassing all of those preferences.
        boolean active = (ProxyController.isDataSaverAllowed(this.settings) && this.settings.isOptimizationLevel1() && !getName().equals("0")) || hasWhitelistedCapability(1);
        if (LOG.isDebugEnabled()) {
            LOG.debug("isCachingCapable=" + active);
        }
        return active;
    }

    @Override
    public boolean isMetered() {
        boolean value = false;
        try {
            // Forwarding all cellular traffic gives true without the quota lookup. Otherwise only
            // remaining quota above zero counts, so 0 remaining gives false.
            if (this.settings.getBoolean(PrefKey.FORWARD_ALL_CELLULAR_TRAFFIC)) {
                value = true;
            } else {
                value = this.quota.getQuotaRemaining() > 0;
            }
        } catch (SQLException e) {
            // A database error leaves the result false.
            LOG.warn("Error checking server quota", e);
        }
        return value;
    }

    @Override
    public boolean isAllowedOn(ConnectionType connectionType) {
        // All three values are evaluated up front before being combined
        boolean videoThrottleCapable = isRoaming();
        boolean activeWifi = connectionType != ConnectionType.WIFI;
        boolean throttleWifiVideo = this.settings.getBoolean(PrefKey.THROTTLING_WIFI_VIDEO);
        // isRoaming() must be true. After that, any non-Wi-Fi type passes, and Wi-Fi passes only
        // with THROTTLING_WIFI_VIDEO set.
        return videoThrottleCapable && (activeWifi || throttleWifiVideo);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Writes the roaming field that getName reads, not any preference.
        this.roaming = enabled;
    }

    @Override
    public boolean isRoaming() {
        // Same pattern as isEnabled, using the advanced-optimization preference and whitelist
        // capability 12.
        boolean active = (this.settings.isAdvancedOptimization() && !getName().equals("0")) || hasWhitelistedCapability(12);
        if (LOG.isDebugEnabled()) {
            LOG.debug("isVideoThrottleCapable=" + active);
        }
        return active;
    }

    @Override
    public boolean isWifiOnly() {
        // Level-4 variant with whitelist capability 4; isActive also returns true whenever this
        // does.
        boolean active = (this.settings.isOptimizationLevel4() && !getName().equals("0")) || hasWhitelistedCapability(4);
        if (LOG.isDebugEnabled()) {
            LOG.debug("isMaxCompressionCapable=" + active);
        }
        return active;
    }

    @Override
    public boolean addRule(Integer uid, String host, HttpRequest httpRequest) {
        // Per-request decision for capability 2 with the level-2 preference as default. removeRule
        // does the same for capability 1 with the level-1 preference.
        return isCapabilityEffective(2, "compression", this.settings.isOptimizationLevel2(), uid, host, httpRequest);
    }

    @Override
    public boolean removeRule(Integer uid, String host, HttpRequest httpRequest) {
        return isCapabilityEffective(1, "caching", this.settings.isOptimizationLevel1(), uid, host, httpRequest);
    }

    @Override
    public boolean apply(ConnectionTypeInfo connectionTypeInfo) {
        ConnectionType connectionType = connectionTypeInfo.connectionType;
        // Three ORed branches are evaluated left to right with short-circuit: isEnabled, then
        // isActive, then isAllowedOn. On a non-Wi-Fi type, isEnabled being true alone gives true.
        // On Wi-Fi each branch needs its own preference: WIFI_CACHING, ALLOW_WIFI_COMPRESSION or
        // THROTTLING_WIFI_VIDEO.
        return (isEnabled() && (connectionType != ConnectionType.WIFI || this.settings.getBoolean(PrefKey.WIFI_CACHING)))
                || ((isActive() && (connectionType != ConnectionType.WIFI || this.settings.getBoolean(PrefKey.ALLOW_WIFI_COMPRESSION))) || isAllowedOn(connectionType));
    }

    @Override
    public boolean isActive() {
        boolean active = (this.settings.isOptimizationLevel2() && !getName().equals("0")) || hasWhitelistedCapability(2);
        if (LOG.isDebugEnabled()) {
            LOG.debug("isCompressionCapable=" + active);
        }
        // The debug log shows only the level-2 result; isWifiOnly is consulted only when that
        // result is false.
        return active || isWifiOnly();
    }

    /**
     * With a whitelist configured, the preference default is ignored: no matching entry means
     * false. Without a globalConfig, the preference default is used.
     */
    public final boolean isCapabilityEffective(int capability, String capabilityName, boolean defaultEnabled, Integer uid, String host, HttpRequest httpRequest) {
        if (this.globalConfig != null && this.globalConfig.isOptimizeWhitelistConfigured()) {
            DataWhitelistConfig dataWhitelistConfig = this.globalConfig.getDataWhitelistConfig(uid, host, httpRequest);
            if (dataWhitelistConfig != null) {
                // The entry's flag replaces the preference default, including when that flag is
                // false.
                defaultEnabled = dataWhitelistConfig.isCapabilityEnabled(capability);
            } else {
                defaultEnabled = false;
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("isCapabilityEffective: capability=" + capabilityName + " found whitelist, effective=" + defaultEnabled);
            }
        } else if (LOG.isDebugEnabled()) {
            LOG.debug("isCapabilityEffective: capability=" + capabilityName + " using default " + defaultEnabled);
        }
        return defaultEnabled;
    }

    /**
     * Unlike isCapabilityEffective, this ignores app and host. Any app or domain entry enabling
     * the capability gives true, and null lists are skipped.
     */
    public final boolean hasWhitelistedCapability(int capability) {
        if (this.globalConfig == null) {
            return false;
        }
        if (this.globalConfig.getOptimizeAppsWhitelist() != null) {
            for (DataWhitelistAppConfig config : this.globalConfig.getOptimizeAppsWhitelist()) {
                if (config.isCapabilityEnabled(capability)) {
                    return true;
                }
            }
        }
        if (this.globalConfig.getOptimizeDomainsWhitelist() != null) {
            for (DataWhitelistDomainConfig domainConfig : this.globalConfig.getOptimizeDomainsWhitelist()) {
                if (domainConfig.isCapabilityEnabled(capability)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void updateWhitelistedApps() {
        LOG.warn("Updating data whitelist apps");
        // Nothing to do until globalConfig with an app whitelist has been assigned.
        if (this.globalConfig == null || this.globalConfig.getOptimizeAppsWhitelist() == null) {
            return;
        }
        for (DataWhitelistAppConfig config : this.globalConfig.getOptimizeAppsWhitelist()) {
            // Entries without an app list keep their current uids.
            if (config.getApps() != null) {
                // A new set per entry replaces that entry's uids. Duplicate names resolving to one
                // uid collapse, and names whose resolution throws WrappedException are left out.
                // For example, apps a and b with b failing yields a set holding only a's uid.
                HashSet<Integer> allowedUids = new HashSet<>();
                for (String appName : config.getApps()) {
                    try {
                        allowedUids.add(this.uidResolver.resolveAppId(appName));
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Adding app: " + appName);
                        }
                    } catch (WrappedException e) {
                    }
                }
                config.updateUids(allowedUids);
            }
        }
    }
}

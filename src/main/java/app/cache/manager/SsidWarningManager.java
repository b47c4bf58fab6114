package app.cache.manager;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.MoboConfigInstance;

import app.cache.error.WrappedException;
import app.cache.usage.AgentSettingsStore;
import app.prefs.ExtendedPreferences;
import app.di.PrefStoreFactory;
import app.logging.LoggerProvider;
import app.prefs.Diagnostics;
import app.prefs.PrefKey;
import app.prefs.PrefStore;
import app.prefs.PreferencesApi;
import app.prefs.ResultCallback;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Per-SSID warning and auto-secure state kept in four preference stores; every store is cast to
 * ExtendedPreferences, so the factory must hand out that type or each access throws
 * ClassCastException.
 */
public abstract class SsidWarningManager implements AgentSettingsStore {
    public static final Logger log = LoggerProvider.INSTANCE.loggerFactory.getLogger(SsidWarningManager.class.getSimpleName());

    public final SsidSessionTracker ssidHandler;
    public final PreferencesApi settings;

    public final PrefStore ignoredSsidPrefs;
    public final PrefStore ssidNetworkTypePrefs;
    public final PrefStore autoSecurePrefs;
    public final PrefStore ssidPrefs;

    /**
     * Seconds from config converted to milliseconds, e.g. 300 seconds gives 300000; the long
     * literal keeps the multiplication out of int overflow.
     */
    public final long newSessionMillis;

    /**
     * Both fields are only changed inside the synchronized join and leave callbacks.
     */
    public ConnectionType connectionType = null;

    public String currentSsid = null;

    public SsidWarningManager(SsidSessionTracker ssidHandler, PreferencesApi settings, PrefStoreFactory storeFactory) {
        this.ssidHandler = ssidHandler;
        this.settings = settings;
        this.ssidPrefs = storeFactory.getPrefStore("ssid_preferences");
        this.ssidNetworkTypePrefs = storeFactory.getPrefStore("ssid_network_type_preferences");
        this.autoSecurePrefs = storeFactory.getPrefStore("autosecure_preferences");
        this.ignoredSsidPrefs = storeFactory.getPrefStore("open_ssid_ignored_preferences");
        this.newSessionMillis = MoboConfigInstance.get().getGlobal().getSecondsBeforeNewWifiSession() * 1000l;
    }

    public int getInsecureIgnoreLimit()
    {
        return MoboConfigInstance.get().getGlobal().getNotifications().getAddSecurityInsecureNetworkProceedWithoutTimes();
    }

    /**
     * With auto-whitelisting on, or a null SSID, this returns the retry ceiling instead of a
     * stored count, so callers comparing it to the insecure limit see it as reached.
     */
    public int getSsidIgnoreCount(String ssid)
    {
        int ignoreCount = 0;
        if (ssid != null && !settings.getBoolean(PrefKey.AUTO_WHITELIST_SECURE_WIFIS)) {
            ignoreCount = ((ExtendedPreferences) ssidPrefs).getInt(ssid, ignoreCount);
        } else {
            ignoreCount = getRetryCount();
        }
        return ignoreCount;
    }

    /**
     * Records which SSID was last connected and when; isFlagSet compares against both to decide
     * whether a new session started.
     */
    public void saveLastConnectedWifi() {
        if (currentSsid != null) {
            settings.setString(PrefKey.LAST_CONNECTED_WIFI_SSID, currentSsid);
            long now = System.currentTimeMillis();
            settings.setLong(PrefKey.LAST_CONNECTED_WIFI_TIME, now);
        }
    }

    @Override
    public synchronized void onLeavingWifi(ConnectionType newConnectionType) {
        String lastSsid = this.currentSsid;
        if (lastSsid == null) {
            return;
        }
        log.warn("SSIDPref Callback: leaving wifi last={} > {}", lastSsid, newConnectionType);
        ConnectionType previousType = this.connectionType;
        if (previousType != null && previousType.equals(ConnectionType.WIFI)) {
            Diagnostics.assertTrue(this.currentSsid != null);
            saveLastConnectedWifi();
        }
        this.currentSsid = null;
        this.connectionType = newConnectionType;
    }

    @Override
    public void setServerId(String ssid) {
        ssidHandler.recordSession(ssid, false, false, false);
    }

    @Override
    public List<String> getKeys() {
        Map<String, ?> map = ((ExtendedPreferences) ssidPrefs).getAll();
        List<String> keys = new ArrayList<>();
        for (String key : map.keySet()) {
            int maxSsidIgnoreCount = 0;
            // the store also holds bookkeeping entries that are not SSIDs
            if (key == null ||
                key.equalsIgnoreCase("warn_unsecured_network") ||
                key.equalsIgnoreCase("number_secured_connections") ||
                key.equalsIgnoreCase("number_unsecured_connections") ||
                key.equalsIgnoreCase("manually_secured_ssid_disconnect_time") ||
                key.equalsIgnoreCase("manually_secured_ssid") ||
                key.equalsIgnoreCase("user_blacklist"))
            {
                continue;
            } else {
                Integer num = (Integer)map.get(key);
                // An SSID with no recorded type is treated as NON-SECURED, so it is held to the
                // insecure limit below.
                String connectionSubType = ((ExtendedPreferences) ssidNetworkTypePrefs).getString(key, "NON-SECURED");
                if (connectionSubType.equalsIgnoreCase("SECURED")) {
                    maxSsidIgnoreCount = MoboConfigInstance.get().getGlobal().getNotifications().getAddSecuritySecureNetworkProceedWithoutTimes();
                } else if (connectionSubType.equalsIgnoreCase("NON-SECURED")) {
                    maxSsidIgnoreCount = getInsecureIgnoreLimit();
                } else {
                    // An unknown type leaves the max at 0, which any stored count of 0 or more
                    // passes.
                    log.error("Trying to get max SSID ignore count for an unknown network type");
                }
                if (num >= maxSsidIgnoreCount)
                {
                    keys.add(key);
                }
            }
        }
        return keys;
    }

    @Override
    public void putFlags(String ssid, boolean enabled, boolean autoSecureEnabled)
    {
        ssidHandler.recordSession(ssid, null, enabled, autoSecureEnabled);
    }

    @Override
    public void removeKey(String key) {
        ssidHandler.recordSession((String)key, true, false, false);
    }

    @Override
    public ResultCallback<String> getNames() {
        ResultCallback<String> callback = new ResultCallback<String>() {
            @Override
            public void callback(String input) {
                ssidHandler.recordSession(input, true, false, false);
            }
        };
        return callback;
    }

    @Override
    public void setUserName(String ssid) {
        ((ExtendedPreferences) ssidPrefs).putString("manually_secured_ssid", ssid);
    }

    /**
     * The larger of the insecure and secure proceed-without limits, e.g. limits 3 and 5 give 5.
     */
    @Override
    public int getRetryCount() {
        return Math.max(getInsecureIgnoreLimit(), MoboConfigInstance.get().getGlobal().getNotifications().getAddSecuritySecureNetworkProceedWithoutTimes());
    }

    /**
     * Warns only when warnings are enabled, this is a new wifi session, auto-whitelisting is off,
     * and the SSID has been ignored fewer times than the insecure limit.
     */
    @Override
    public boolean hasKey(String key) {
        if (!((ExtendedPreferences) ssidPrefs).getBoolean("warn_unsecured_network", true)) {
            return false;
        }
        if (!isFlagSet(key)) {
            return false;
        }
        if (settings.getBoolean(PrefKey.AUTO_WHITELIST_SECURE_WIFIS)) {
            return false;
        }
        int ignoreCount = getSsidIgnoreCount(key);
        return ignoreCount < getInsecureIgnoreLimit();
    }

    @Override
    public void putValue(String ssid, String connectionSubType, boolean enabled) {
        log.warn("setAutoSecure, ssid: {}, autoSecure: {}, connectionSubType: {}", ssid, enabled, connectionSubType);
        if (!settings.getBoolean(PrefKey.AUTO_WHITELIST_SECURE_WIFIS)) {
            // Without auto-whitelisting, only SECURED or UNKNOWN networks are stored; NON-SECURED
            // ones are always auto-secured by matches, so they need no entry.
            if (connectionSubType.equalsIgnoreCase("SECURED") || connectionSubType.equalsIgnoreCase("UNKNOWN")) {
                if (enabled) {
                    ((ExtendedPreferences) this.autoSecurePrefs).putString(ssid, connectionSubType);
                } else {
                    ((ExtendedPreferences) autoSecurePrefs).remove(ssid);
                }
            }
        } else {
            // With auto-whitelisting on, the per-user blacklist is edited instead; enabling
            // removes the SSID from it and disabling adds it.
            if (enabled) {
                Set<String> userBlackListSet = ((ExtendedPreferences) ssidPrefs).getStringSet("user_blacklist", new HashSet<>());
                userBlackListSet.remove(ssid);
                ((ExtendedPreferences) ssidPrefs).putStringSet("user_blacklist", userBlackListSet);
            } else {
                Set<String> userBlackListSet = ((ExtendedPreferences) ssidPrefs).getStringSet("user_blacklist", new HashSet<>());
                userBlackListSet.add(ssid);
                ((ExtendedPreferences) ssidPrefs).putStringSet("user_blacklist", userBlackListSet);
            }
        }
    }

    @Override
    public long getLastUpdateTime() {
        return ((ExtendedPreferences) ssidPrefs).getLong("manually_secured_ssid_disconnect_time", 0);
    }

    @Override
    public boolean isFlagSet(String ssid)
    {
        if (ssid == null) {
            return false;
        }

        String lastSsid;
        try {
            lastSsid = settings.getString(PrefKey.LAST_CONNECTED_WIFI_SSID);
            if (lastSsid == null) {
                throw new WrappedException("last ssid not set");
            }
        }
        catch (WrappedException e) {
            log.info("no last ssid, assume clean install and new session");
            return true;
        }

        if (ssid.length() > 0 && !lastSsid.equals(ssid)) {
            log.info("isNewWifiSession true: {} != {}", lastSsid, ssid);
            return true;
        }

        // Stays -1 when no time was ever saved, so the same SSID without a timestamp is not a new
        // session.
        long diff = -1;
        if (settings.getLong(PrefKey.LAST_CONNECTED_WIFI_TIME) > 0) {
            long now = System.currentTimeMillis();
            diff = now - settings.getLong(PrefKey.LAST_CONNECTED_WIFI_TIME);
            if (diff > newSessionMillis) {
                log.info("isNewWifiSession true: {} > {} diff={}", lastSsid, ssid, diff);
                return true;
            }
        }
        log.info("ShouldWarn false: {} > {} diff={}", lastSsid, ssid, diff);
        return false;
    }

    @Override
    public boolean isPending(String key) {
        return ((ExtendedPreferences) ignoredSsidPrefs).putBooleanWithDefault(key, true);
    }

    @Override
    public boolean isEnabled() {
        return ((ExtendedPreferences) ssidPrefs).getBoolean("warn_unsecured_network", true);
    }

    @Override
    public void clearKey(String key) {
        ((ExtendedPreferences) ssidPrefs).putInt(key, 0);
    }

    @Override
    public synchronized void onJoiningWifi() {
        String ssid = getToken();
        log.warn("SSIDPref Callback: joining wifi={}", ssid);
        String lastSsid = this.currentSsid;
        if (lastSsid != null) {
            if (lastSsid.equals(ssid)) {
                if (ssid != null && ssid.length() > 0) {
                    saveLastConnectedWifi();
                }
            } else {
                // close the previous wifi session before starting the new one
                onLeavingWifi(ConnectionType.WIFI);
            }
        }
        this.currentSsid = ssid;
        connectionType = ConnectionType.WIFI;
    }

    @Override
    public void setToken(String ssid) {
        // Stores the count 1 the first time and increments afterwards, e.g. 2 becomes 3.
        boolean ignored = ((ExtendedPreferences) ignoredSsidPrefs).putBooleanWithDefault(ssid, true);
        if (ignored) {
            int count = ((ExtendedPreferences) ignoredSsidPrefs).getInt(ssid, 0);
            ((ExtendedPreferences) ignoredSsidPrefs).putInt(ssid, count + 1);
        } else {
            ((ExtendedPreferences) ignoredSsidPrefs).putInt(ssid, 1);
        }
    }

    @Override
    public int getIntValue(String ssid, String connectionSubType, int defInt) {
        if (settings.getBoolean(PrefKey.AUTO_WHITELIST_SECURE_WIFIS)) {
            return 0;
        }

        if (ssid != null) {
            int ignoreCount = ((ExtendedPreferences) ssidPrefs).getInt(ssid, 0);
            ignoreCount += defInt;
            ((ExtendedPreferences) ssidPrefs).putInt(ssid, ignoreCount);
            ((ExtendedPreferences) ssidNetworkTypePrefs).putString(ssid, connectionSubType);
        }

        int count = getSsidIgnoreCount(ssid);
        log.warn("SSID count: SSID={}, count={}, shouldWarn={}", ssid, count, hasKey(ssid));
        return count;
    }

    @Override
    public boolean isEnabledFor(String ssid) {
        ((ExtendedPreferences) ssidPrefs).remove(ssid);
        ((ExtendedPreferences) ssidNetworkTypePrefs).remove(ssid);
        return true;
    }

    @Override
    public long getLastSyncTime() {
        return newSessionMillis;
    }

    @Override
    public void setLastUpdateTime(long time) {
        ((ExtendedPreferences) ssidPrefs).putLongWithFlag("manually_secured_ssid_disconnect_time", time, false);
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (!settings.getBoolean(PrefKey.AUTO_WHITELIST_SECURE_WIFIS)) {
            ((ExtendedPreferences) ssidPrefs).putBoolean("warn_unsecured_network", enabled);
        }
    }

    @Override
    public String getServerId() {
        return ((ExtendedPreferences) ssidPrefs).getString("manually_secured_ssid", "");
    }

    @Override
    public boolean matches(String ssid, String connectionSubType) {
        // Order decides priority: the global blacklist wins, then auto-whitelisting with the user
        // blacklist, then the global whitelist, then open networks; only the rest fall back to the
        // per-SSID store.
        Boolean autoSecured = false;
        Set<String> blackList = settings.getStringSet(PrefKey.SSID_AUTO_SECURE_BLACKLIST);
        Set<String> whiteList = settings.getStringSet(PrefKey.SSID_AUTO_SECURE_WHITELIST);
        if (blackList != null && blackList.contains(ssid)) {
            autoSecured = false;
        } else if (settings.getBoolean(PrefKey.AUTO_WHITELIST_SECURE_WIFIS)) {
            Set<String> userBlackList = ((ExtendedPreferences) ssidPrefs).getStringSet("user_blacklist", new HashSet<>());
            autoSecured = !userBlackList.contains(ssid);
        } else if (whiteList != null && whiteList.contains(ssid)) {
            autoSecured = true;
        } else if (connectionSubType.equalsIgnoreCase("NON-SECURED")) {
            autoSecured = true;
        } else {
            autoSecured = ((ExtendedPreferences) autoSecurePrefs).putBooleanWithDefault(ssid, true);
        }
        if (log.isDebugEnabled()) {
            log.debug("autosecured={}, connectionSubtype={}", autoSecured, connectionSubType);
        }
        return autoSecured;
    }
}

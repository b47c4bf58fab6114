/*
 * Reacts to preference-change events by mapping each changed key to a handler. It also carries the
 * maintenance actions those handlers reuse: clearing account caches or the cache folder, resetting
 * statistics in the preferences, accounts and SQL stores, clearing backups and emptying the logs
 * folder. onEvent looks up the event's key, logs its value, then switches on the key ordinal. Each
 * case either acts inline on the wifi, compression, VPN, logging or routing components or calls a
 * hook. Subclasses supply the abstract hooks. The account, preferences and object stores arrive
 * later through setters and stay null until then, so each method that uses them checks first.
 */
package app.cache.manager;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.WifiBondingConfig;

import java.io.File;
import java.sql.SQLException;
import java.util.HashSet;

import org.slf4j.Logger;

import account.store.Account2;
import f.g.q.j.database.AccountFileDao;
import f.g.q.j.database.AccountFileStore;
import f.g.q.j.database.DaoProvider;
import f.g.q.j.database.ReadWriteDb;
import f.g.q.j.database.ResponseStore;
import app.agent.db.mapping.AbstractSqlDao;
import app.agent.db.mapping.DomainStatisticSqlDao;
import app.agent.db.mapping.ResourceStatisticSqlDao;
import app.cache.key.AgentPreferences;
import f.g.q.j.session.SessionManager;
import app.setup.auth.JsonUtils;
import app.di.ProxyController;
import app.cache.forwarding.CacheRequestRouter;
import app.cache.forwarding.ConnectionController;
import app.cache.forwarding.DnsBlockDetector;
import app.logging.config.LogLevel;
import app.eventbus.EventSubscriber;
import app.prefs.CacheMode2;
import app.prefs.PrefKey;
import app.prefs.PrefSession;
import app.prefs.PrefStore;
import app.prefs.PreferenceKeys;
import app.prefs.PreferencesApi;
import app.prefs.TextUtils2;
import app.cache.error.WrappedException;
import app.logging.LoggerProvider;
import app.prefs.paths.AppPaths;
import app.cache.CompressionProxyState;
import app.cache.usage.CacheBackend;
import app.cache.usage.CacheService2;
import app.cache.usage.DynamicCacheAllocator;
import app.cache.usage.AgentSettingsListener;
import app.report.events.ReportEventListener;
import app.account.store.AccountManager;
import app.account.store.PreferencesManager;

public abstract class SettingsHandler implements ProxyDiscoveryTarget {

    public static final Logger log =
            LoggerProvider.INSTANCE.loggerFactory.getLogger(SettingsHandler.class.getSimpleName());

    /**
     * Set through updateState and null until then; while null, getDomain returns a fixed message
     * and the clear-cache branch of onEvent skips backup clearing.
     */
    public SessionManager objectStore;
    /**
     * Set through setAddress; while null, getNetworkName falls back to emptying the cache folder
     * and getSsid skips the preference and account stats reset.
     */
    public AccountManager accountManager;
    public PreferencesManager preferencesStore;
    public DynamicCacheAllocator networkListener;
    /**
     * Written only by clearCache from the ENABLED preference and returned by isDiscoveryDone;
     * false until clearCache first runs.
     */
    public boolean enabled = false;

    public final ProxyController vpnManager;
    public final PrefStore prefs;
    public final PreferencesApi settings;
    public final ConnectionController wifiController;
    public final CompressionProxyState compressionController;
    public final DaoProvider dataSources;
    public final CacheService2 connectionManager;
    public final CacheBackend vpnStateManager;
    public final ProxyControlBase notifier;
    public final ReportEventListener statsRecorder;

    /**
     * Stores the collaborators without null checks; the setter-supplied managers remain null until
     * their setters run.
     */
    public SettingsHandler(
            ProxyController vpnManager,
            PrefStore prefs,
            PreferencesApi settings,
            ConnectionController wifiController,
            CompressionProxyState compressionController,
            DaoProvider dataSources,
            CacheService2 connectionManager,
            CacheBackend vpnStateManager,
            ProxyControlBase notifier,
            ReportEventListener statsRecorder) {
        this.vpnManager = vpnManager;
        this.prefs = prefs;
        this.settings = settings;
        this.wifiController = wifiController;
        this.compressionController = compressionController;
        this.dataSources = dataSources;
        this.connectionManager = connectionManager;
        this.vpnStateManager = vpnStateManager;
        this.notifier = notifier;
        this.statsRecorder = statsRecorder;
    }

    /**
     * Shows notification 20 only when safe web is allowed but the safe DNS preference is off; in
     * every case it then clears the static DnsBlockDetector.safeDnsConfig.
     */
    public void onSafeDnsChanged() {
        if (ProxyController.isSafeWebAllowed(settings) &&
                !settings.getBoolean(PrefKey.DNS_USE_SAFE_DNS)) {
            notifier.showNotification(20);
        }
        DnsBlockDetector.safeDnsConfig = null;
    }

    /**
     * Pushes the secure bonding flag computed from the settings into the wifi controller; used for
     * key ordinals 116 and 238.
     */
    public void updateProtectedList() {
        wifiController.setProtected(JsonUtils.isSecureBondingEnabled(settings));
    }

    @Override
    public void updateState(SessionManager objectStore) {
        this.objectStore = objectStore;
    }

    /**
     * Clears the cached data of every account and returns the accumulated error text, empty on
     * full success. Accounts whose followRedirects flag is set are first saved with
     * saveAccount(account, true); the others only add a permission line, yet all of them are
     * passed to deleteAll. For example, two accounts with one lacking the flag return one
     * permission line.
     */
    @Override
    public String getNetworkName() {
        StringBuilder message = new StringBuilder();
        // get the accounts from the AccountManager
        Account2[] accounts = null;

        // A SessionException or IllegalThreadStateException here leaves accounts null, so the
        // method falls through to emptying the whole cache folder; only the first case adds an
        // error line.
        if (accountManager != null) {
            try {
                accounts = (Account2[]) accountManager.getAll();
                if (log.isDebugEnabled()) {
                    log.debug("Deleting cache for accounts: " + accounts.length);
                }
            } catch (SessionException e) {
                log.error("Getting all accounts", e);
                message.append("Error getting all accounts").append('\n');
            } catch (IllegalThreadStateException e) {
                log.warn("AccountManager has shut down.", e);
            }
        }

        if (accounts != null) {
            for (Account2 account : accounts) {
                if (account.followRedirects) {
                    if (log.isDebugEnabled()) {
                        log.debug("Clearing account: " + account);
                    }
                    vpnStateManager.saveAccount(account, true);
                } else {
                    message.append("User does not have permission to purge the cache")
                           .append('\n');
                }
            }
            vpnStateManager.deleteAll(accounts, true);
        } else {
            // without accounts, delete the cache folder itself
            message.append(clearFolder(new File(
                    AppPaths.USER_DIR.reportLines + "Cache")));
        }
        return message.toString();
    }

    /**
     * Resets statistics everywhere and returns the accumulated error lines. First, when both
     * managers are set, the preference stats are reset and saved, then each account, including
     * reserved ones. A failed account update adds a line and the loop continues, while any other
     * throwable stops the account loop. Then, when dataSources is set, five SQL stores are each
     * flushed and emptied, and onCacheReset runs.
     */
    @Override
    public String getSsid() {
        StringBuilder message = new StringBuilder();

        if (preferencesStore != null && accountManager != null) {
            // reset the stats kept in the preferences and in every account
            AgentPreferences preferences = preferencesStore.getActualPreferences();
            preferences.stats.resetFields();

            // The preference save comes first; if it throws, no account is touched and only the
            // general ODB error line is added.
            try {
                preferencesStore.updateObject(preferences);

                for (Account2 account : accountManager.findAllIncludingReserved()) {
                    account.getDataStore().resetFields();
                    try {
                        accountManager.updateObject(account);
                    } catch (WrappedException e) {
                        message.append("Error reseting stats for account: ")
                               .append(account.getDisplayName())
                               .append('\n');
                        log.error("Reseting stats for account", e);
                    }
                }
            } catch (Throwable th) {
                message.append("Error resetting ODB stats").append('\n');
                log.error("Error resetting ODB stats", th);
            }
        }

        if (dataSources != null) {
            ReadWriteDb sqlDao = dataSources.getSqlDao();
            // Each store follows the same steps: flush pending writes, then deleteAll, then close
            // in the finally. A failing flush skips the delete and is reported by the outer catch,
            // while a failing delete is reported by the inner one, so the same message can come
            // from either.
            try {
                ((AbstractSqlDao) sqlDao).flush();
                try {
                    ((DomainStatisticSqlDao) sqlDao).deleteAll();
                } catch (SQLException e) {
                    message.append("Error reseting stats for DailyDomainCachedBytesDataSource")
                           .append('\n');
                    log.error("Reseting stats for DailyDomainCachedBytesDataSource", e);
                } finally {
                    ((AbstractSqlDao) sqlDao).close();
                }
            } catch (SQLException e) {
                message.append("Error reseting stats for DailyDomainCachedBytesDataSource")
                       .append('\n');
                log.error("Reseting stats for DailyDomainCachedBytesDataSource", e);
            }

            // The body, header, file and account stores below repeat the flush, delete and close
            // steps; getHeaderDao and getFileDao already return AccountFileDao, so those two are
            // used without casts.
            ResponseStore statistics = dataSources.getBodyDao();
            try {
                ((AbstractSqlDao) statistics).flush();
                try {
                    ((DomainStatisticSqlDao) statistics).deleteAll();
                } catch (SQLException e) {
                    message.append("Error reseting stats for DomainStatisticDataSource")
                           .append('\n');
                    log.error("Reseting stats for DomainStatisticDataSource", e);
                } finally {
                    ((AbstractSqlDao) statistics).close();
                }
            } catch (SQLException e) {
                message.append("Error reseting stats for DomainStatisticDataSource").append('\n');
                log.error("Reseting stats for DomainStatisticDataSource", e);
            }

            AccountFileDao statisticDao = dataSources.getHeaderDao();
            try {
                statisticDao.flush();
                try {
                    statisticDao.deleteAll();
                } catch (SQLException e) {
                    message.append("Error reseting stats for UserStatisticDataSource").append('\n');
                    log.error("Reseting stats for UserStatisticDataSource", e);
                } finally {
                    statisticDao.close();
                }
            } catch (SQLException e) {
                message.append("Error reseting stats for UserStatisticDataSource").append('\n');
                log.error("Reseting stats for UserStatisticDataSource", e);
            }

            statisticDao = dataSources.getFileDao();
            try {
                statisticDao.flush();
                try {
                    statisticDao.deleteAll();
                } catch (SQLException e) {
                    message.append("Error reseting stats for MonthlyStatisticDataSource")
                           .append('\n');
                    log.error("Reseting stats for MonthlyStatisticDataSource", e);
                } finally {
                    statisticDao.close();
                }
            } catch (SQLException e) {
                message.append("Error reseting stats for MonthlyStatisticDataSource").append('\n');
                log.error("Reseting stats for MonthlyStatisticDataSource", e);
            }

            AccountFileStore accountStore = dataSources.getAccountDao();
            try {
                ((AbstractSqlDao) accountStore).flush();
                try {
                    ((ResourceStatisticSqlDao) accountStore).deleteAll();
                } catch (SQLException e) {
                    message.append("Error reseting stats for TrackedResourceDataSource")
                           .append('\n');
                    log.error("Reseting stats for TrackedResourceDataSource", e);
                } finally {
                    ((AbstractSqlDao) accountStore).close();
                }
            } catch (SQLException e) {
                message.append("Error reseting stats for TrackedResourceDataSource").append('\n');
                log.error("Reseting stats for TrackedResourceDataSource", e);
            }
            // Runs after every store has been attempted, even if some failed, and only when
            // dataSources is non-null.
            onCacheReset();
        }
        return message.toString();
    }

    /**
     * Copies the ENABLED preference into the enabled field; when it is true, it also clears the
     * excessive-restart flag and the recorded unexpected initialization times. It then reports
     * four feature state changes, each with its own timestamp: 6, 4, 0, 2 when enabled, or 7, 5,
     * 1, 3 when not.
     */
    @Override
    public void clearCache() {
        if (settings.getBoolean(PrefKey.ENABLED)) {
            settings.setBoolean(PrefKey.DISABLED_EXCESSIVE_RESTARTS, false);
            settings.setStringSet(PrefKey.UNEXPECTED_INITIALIZATION_TIMES, new HashSet<>());
            enabled = true;
        } else {
            enabled = false;
        }

        statsRecorder.onFeatureStateChange(System.currentTimeMillis(), enabled ? 6 : 7);
        statsRecorder.onFeatureStateChange(System.currentTimeMillis(), enabled ? 4 : 5);
        statsRecorder.onFeatureStateChange(System.currentTimeMillis(), enabled ? 0 : 1);
        statsRecorder.onFeatureStateChange(System.currentTimeMillis(), enabled ? 2 : 3);
    }

    /**
     * Returns the flag last computed by clearCache.
     */
    @Override
    public boolean isDiscoveryDone() {
        return enabled;
    }

    @Override
    public void setAddress(AccountManager accountManager) {
        this.accountManager = accountManager;
    }

    /**
     * Empties the logs folder under the user directory, keeping the live log file, and returns the
     * error text from clearFolder.
     */
    @Override
    public String getHostname() {
        return clearFolder(new File(AppPaths.USER_DIR.reportLines + "logs"));
    }

    @Override
    public void setFilter(PreferencesManager preferencesStore) {
        this.preferencesStore = preferencesStore;
    }

    /**
     * Delegates to the object store's clearBackups and returns its result, or returns a fixed
     * message while the store is unset.
     */
    @Override
    public String getDomain() {
        if (objectStore != null) {
            return objectStore.clearBackups();
        } else {
            return "ObjectStoreManager not set.";
        }
    }

    @Override
    public void setStatusListener(DynamicCacheAllocator networkListener) {
        this.networkListener = networkListener;
    }

    /**
     * Deletes the contents of dir depth-first and returns one line per failure; dir itself is
     * kept. Any entry whose path ends in mobo.log is left in place at every level. If listFiles
     * returns null, because dir is not a directory or cannot be read, the result is a single read
     * error line. For example, a folder holding a.txt and mobo.log loses a.txt and returns an
     * empty string.
     */
    public String clearFolder(File dir) {
        StringBuilder message = new StringBuilder();
        File[] files = dir.listFiles();
        if (files != null) {
            boolean deleteSuccess;
            for (File toDel : files) {

                // don't delete the live log file
                if (toDel.toString().endsWith("mobo.log")) {
                    // otherwise delete files and recursively follow any directories
                } else {
                    // A directory is emptied first because File.delete fails on a non-empty
                    // directory; if it still holds a mobo.log, its own delete fails and is
                    // reported.
                    if (toDel.isDirectory()) {
                        message.append(clearFolder(toDel));
                    }
                    deleteSuccess = toDel.delete();
                    // record errors we encounter.
                    if (!deleteSuccess) {
                        String m = "Error deleting: " + toDel.toString();
                        log.error(m);
                        message.append(m).append('\n');
                    }
                }
            }
        } else {
            message.append("Error reading folder ").append(dir.toString()).append('\n');
            log.error(message.toString());
        }

        return message.toString();
    }

    /**
     * Entry point for preference changes from the event bus. The event's namespace is looked up as
     * a preference key, and unknown keys are ignored. The new value is logged, then the key's
     * ordinal selects the action, so adding or reordering PrefKey constants changes which branch a
     * key reaches.
     */
    @EventSubscriber
    public void onEvent(PrefSession event) {
        log.debug("onEvent , StoreEvent object: {}", event.toString());
        final PrefKey prefKey = PrefKey.fromKey(event.namespace);

        if (prefKey != null) {
            // only the key with ordinal 302 is logged without masking
            if (prefKey.ordinal() == 302) {
                log.debug("Preference change detected: {}={}", prefKey, settings.getValue(prefKey));
            } else {
                log.warn("Preference change detected: {}={}", prefKey,
                        JsonUtils.mask(String.valueOf(settings.getValue(prefKey))));
            }

            switch (prefKey.ordinal()) {
                case 0:
                    onEnabledChanged();
                    break;
                case 5: {
                    // The log level is stored as a decimal string; a null or non-numeric value
                    // leaves LogLevel.DEFAULT, and the chosen level is applied to the shared
                    // logger factory.
                    String levelString = settings.getString(PrefKey.LOG_LEVEL);
                    LogLevel level = LogLevel.DEFAULT;
                    if (levelString != null) {
                        try {
                            level = LogLevel.fromValue(Integer.parseInt(levelString));
                        } catch (NumberFormatException ignore) { }
                    }
                    LoggerProvider provider = LoggerProvider.INSTANCE;
                    provider.loggerFactory.setLevel2(level);
                    provider.loggerFactory.applyLevel();
                    break;
                }
                case 6:
                    onStartupPreferenceChanged();
                    break;
                case 7:
                    onNotificationSettingsChanged();
                    break;
                case 9:
                    // check if the cache should be cleared
                    if (prefs.getBoolean("pref_clear_cache", false)) {
                        // When the pref_clear_cache flag is set, this runs the full clear in
                        // order: account caches, statistics, backups, then the logs folder; the
                        // returned error text is discarded.
                        getNetworkName();
                        getSsid();
                        if (objectStore != null) {
                            objectStore.clearBackups();
                        }
                        getHostname();
                    }
                    // The flag is cleared even when it was already false, so each request runs
                    // once.
                    prefs.putBoolean("pref_clear_cache", false);
                    break;
                case 10:
                    onStatisticsPreferenceChanged();
                    break;
                case 11:
                    onAdsPreferenceChanged();
                    break;
                case 22:
                    // Compression caching follows the stored key and falls back to the global
                    // config default when the key is absent.
                    compressionController.setEnabled(
                            prefs.getBoolean(PreferenceKeys.ENABLE_CHROME_DCP_CACHING_KEY,
                                    MoboConfigInstance.get().getGlobal().isEnableChromeDataCompressionProxyCaching()));
                    break;
                case 25:
                    onStatsReset();
                    break;
                case 30:
                    settings.setMmcApprovedDetailedStats(null);
                    break;
                case 41:
                    onExclusionListChanged();
                    break;
                case 43:
                    onScpEnabledChanged();
                    break;
                case 51:
                    onScpVideoListChanged();
                    break;
                case 53:
                    onRssiPreferenceChanged(prefKey);
                    break;
                case 57:
                    // DEBUG_MODE must hold a decimal integer. Values 0 to 3 select NORMAL,
                    // PASSTHROUGH_ONLY, WRITE_TO_CACHE and READ_FROM_CACHE, and any other number
                    // falls back to NORMAL. The result is stored in the static
                    // CacheRequestRouter.debugMode.
                    switch (Integer.parseInt(settings.getString(PrefKey.DEBUG_MODE))) {
                        case 0:
                            CacheRequestRouter.debugMode = CacheMode2.NORMAL;
                            break;
                        case 1:
                            CacheRequestRouter.debugMode = CacheMode2.PASSTHROUGH_ONLY;
                            break;
                        case 2:
                            CacheRequestRouter.debugMode = CacheMode2.WRITE_TO_CACHE;
                            break;
                        case 3:
                            CacheRequestRouter.debugMode = CacheMode2.READ_FROM_CACHE;
                            break;
                        default:
                            CacheRequestRouter.debugMode = CacheMode2.NORMAL;
                    }
                    break;
                case 58:
                    onStartOnBootChanged();
                    break;
                case 62:
                    log.info(prefKey.key + "value: " + settings.getBoolean(prefKey));
                    break;
                case 65:
                    compressionController.active = prefs.getBoolean(
                            PreferenceKeys.DUP_RESPONSE_DETECT_KEY,
                            MoboConfigInstance.get().getGlobal().isDuplicateResponseDetection());
                    break;
                // Two keys share each of these handlers; keys 238 and 239 below each run two
                // updates.
                case 66:
                case 237:
                    onVpnStarted();
                    break;
                case 68:
                case 236:
                    onLoggingChanged();
                    break;
                case 72:
                    onNetworkChanged();
                    break;
                case 73:
                    onSafeDnsChanged();
                    break;
                case 83: {
                    ProxyController mgr = vpnManager;
                    boolean vpnRevoked = settings.getBoolean(PrefKey.VPN_REVOKED);
                    // The listener list is walked while holding the ProxyController's monitor, and
                    // every listener receives the same revoked flag, read before the loop.
                    synchronized (mgr) {
                        for (AgentSettingsListener listener : mgr.listeners) {
                            listener.setVpnRevoked(vpnRevoked);
                        }
                    }
                    break;
                }
                case 88:
                    onFooterPreferenceChanged();
                    break;
                case 93: {
                    ProxyController mgr1 = vpnManager;
                    // Re-applies optimization only when it is already active; otherwise nothing
                    // happens.
                    if (mgr1.isOptimizationActive()) {
                        mgr1.setOptimizationEnabled(true);
                    }
                    break;
                }
                case 100:
                    onChartPreferenceChanged(prefKey);
                    break;
                case 104:
                    // When the clear flag is set, the stored kbps override is removed; the flag is
                    // then reset to false either way.
                    if (prefs.getBoolean("pref_clear_maxkbps", false)) {
                        prefs.remove("throttling_max_kbps_override");
                    }
                    prefs.putBoolean("pref_clear_maxkbps", false);
                    break;
                case 106:
                    refreshConnection();
                    break;
                case 116:
                    updateProtectedList();
                    break;
                case 117: {
                    String percent = settings.getString(PrefKey.WIFI_LOADBAL_PERCENT);
                    wifiController.setStatus(percent);
                    break;
                }
                case 118:
                    wifiController.setRetryCount(settings.getInt(PrefKey.WIFI_LOADBAL_WIFITHRESHOLD));
                    break;
                case 120:
                    wifiController.setWifiOnly(settings.getBoolean(PrefKey.WIFI_RSSI_AUTOSWITCH));
                    break;
                case 122:
                    updateAllowedList();
                    break;
                case 123: {
                    // DOUBLE_TAP_MINRSSI is stored as a string and must parse as an integer before
                    // it is passed to the wifi controller.
                    int minRssi = Integer.parseInt(settings.getString(PrefKey.DOUBLE_TAP_MINRSSI));
                    wifiController.setPort(minRssi);
                    break;
                }
                case 136:
                    onIntelligenceModeChanged();
                    break;
                case 141:
                    onSkinChanged();
                    break;
                case 145:
                    onVpnStopped();
                    break;
                case 153:
                    onNightModeChanged();
                    break;
                case 155:
                    onChartVisibilityChanged();
                    break;
                case 172:
                    onVpnReset();
                    break;
                case 175:
                    onThemeChanged();
                    break;
                case 203: {
                    ProxyController mgr2 = vpnManager;
                    // Looks up the chosen bonding policy in the global wifi bonding config.
                    // Element 0 is parsed into the wifi threshold, and element 1 is stored as the
                    // load-balance percent. If the policy is unknown, a WrappedException makes the
                    // manager reset the bonding policy instead.
                    String policy = mgr2.settings.getString(PrefKey.WIFI_BONDING_POLICY);
                    WifiBondingConfig wifiBonding = MoboConfigInstance.get().getGlobal().getWifiBonding();
                    try {
                        String[] policyValues = wifiBonding.getPolicyValues(policy);
                        mgr2.settings.setString(PrefKey.WIFI_LOADBAL_PERCENT, policyValues[1]);
                        mgr2.settings.setInt(PrefKey.WIFI_LOADBAL_WIFITHRESHOLD,
                                Integer.parseInt(policyValues[0]));
                    } catch (WrappedException e) {
                        ProxyController.logger.warn("Current bonding policy does not exist: {}", policy);
                        mgr2.resetBondingPolicy();
                    }
                    break;
                }
                case 238:
                    updateAllowedList();
                    updateProtectedList();
                    break;
                case 239:
                    onFooterPreferenceChanged();
                    onSafeDnsChanged();
                    break;
                case 316: {
                    String previous = settings.getString(PrefKey.PROTECTED_NETWORK_ID_PREVIOUS);
                    // Restores the protected network id from the saved previous value only when
                    // that value is a non-empty string; otherwise the current id stays.
                    if (TextUtils2.isNotEmptyString(previous)) {
                        settings.setString(PrefKey.PROTECTED_NETWORK_ID, previous);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Pushes the bonding-allowed flag computed from the settings into the wifi controller; used by
     * ordinals 122 and 238.
     */
    public void updateAllowedList() {
        wifiController.setAllowed(JsonUtils.isBondingAllowed(settings));
    }

    /**
     * Resets the cache service connection; used by ordinal 106.
     */
    public void refreshConnection() {
        connectionManager.reset();
    }

    /**
     * Optional hook for ordinal 25; does nothing unless overridden.
     */
    public void onStatsReset() {
    }

    /**
     * Abstract hooks called from onEvent for their key ordinals; onVpnStarted serves both 66 and
     * 237.
     */
    public abstract void onVpnStarted();

    public abstract void onVpnStopped();

    public abstract void onNetworkChanged();

    public abstract void onEnabledChanged();

    public abstract void onExclusionListChanged();

    public abstract void onThemeChanged();

    public abstract void onNotificationSettingsChanged();

    /**
     * Optional hook for ordinal 172; empty by default.
     */
    public void onVpnReset() {
    }

    public abstract void onLoggingChanged();

    /**
     * Optional hook run at the end of getSsid after the SQL stores are processed; empty by
     * default.
     */
    public void onCacheReset() {
    }

    public abstract void onChartPreferenceChanged(PrefKey prefKey);

    public abstract void onNightModeChanged();

    public abstract void onFooterPreferenceChanged();

    public abstract void onStatisticsPreferenceChanged();

    public abstract void onAdsPreferenceChanged();

    public abstract void onRssiPreferenceChanged(PrefKey prefKey);

    public abstract void onStartupPreferenceChanged();

    public abstract void onSkinChanged();

    public abstract void onStartOnBootChanged();

    public abstract void onIntelligenceModeChanged();

    public abstract void onChartVisibilityChanged();

    public abstract void onScpVideoListChanged();

    public abstract void onScpEnabledChanged();
}

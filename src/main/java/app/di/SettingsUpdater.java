/*
 * Lifecycle listener that refreshes the optimizer's whitelisted apps on each event. It then
 * recomputes the compression proxy config from the current connection info, the preferences and
 * the optimizer. These are the same two steps GlobalConfigUpdater runs, but without replacing the
 * global config.
 */
package app.di;

import app.cache.manager.AppLifecycleListener;
import app.optimization.DataOptimizer;
import app.prefs.FlaggedValue;
import app.prefs.PreferencesApi;
import app.cache.CompressionProxyState;

import com.velledex.common.config.DataCompressionProxyManager;

public class SettingsUpdater extends AppLifecycleListener {
    public final DataOptimizer settings;
    public final DataCompressionProxyManager dcpManager;
    public final CompressionProxyState proxyConfig;
    public final PreferencesApi prefs;

    public SettingsUpdater(AppModule appModule, DataOptimizer settings,
                           DataCompressionProxyManager dcpManager, CompressionProxyState cacheConfig,
                           PreferencesApi prefs) {
        this.settings = settings;
        this.dcpManager = dcpManager;
        this.proxyConfig = cacheConfig;
        this.prefs = prefs;
    }

    @Override public void handleEvent(FlaggedValue event) {
        // The whitelist is refreshed first, so updateDcpConfig receives settings after the
        // refresh. Every event triggers both steps in this order.
        settings.updateWhitelistedApps();
        dcpManager.updateDcpConfig(proxyConfig.getCurrentConnectionInfo(), prefs, settings);
    }
}

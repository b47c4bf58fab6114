/*
 * Applies a new global configuration whenever a config-update message arrives. The handler copies
 * the message's global section into the shared DataOptimizer and refreshes its whitelisted apps.
 * It then has the compression proxy manager recompute its config from the current connection info,
 * the preferences and the optimizer.
 */
package app.di;

import app.cache.manager.MessageEventListener;
import app.optimization.DataOptimizer;
import app.prefs.ConfigUpdateEvent;
import app.prefs.PreferencesApi;
import app.cache.CompressionProxyState;

import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.config.GlobalConfig;

public class GlobalConfigUpdater extends MessageEventListener {
    public final DataOptimizer settings;
    public final DataCompressionProxyManager dcpManager;
    public final CompressionProxyState proxyConfig;
    public final PreferencesApi prefs;

    public GlobalConfigUpdater(AppModule appModule, DataOptimizer settings,
                               DataCompressionProxyManager dcpManager, CompressionProxyState proxyConfig,
                               PreferencesApi prefs) {
        this.settings = settings;
        this.dcpManager = dcpManager;
        this.proxyConfig = proxyConfig;
        this.prefs = prefs;
    }

    @Override public void handleMessage(ConfigUpdateEvent message) {
        final GlobalConfig appSettingsValue = message.config.getGlobal();
        DataOptimizer.LOG.warn("Updating GlobalConfig");
        // This is stored before both updates, so any read of settings.globalConfig inside them
        // sees the new value.
        settings.globalConfig = appSettingsValue;
        settings.updateWhitelistedApps();
        dcpManager.updateDcpConfig(proxyConfig.getCurrentConnectionInfo(), prefs, settings);
    }
}

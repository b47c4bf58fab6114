/*
 * Plain holder for eight collaborators used by the secure Wi-Fi settings code, plus a shared class
 * logger. The fields are public and mutable, so any code holding an instance can replace them
 * after construction.
 */
package app.wifisecurity.dialog;

import app.cache.CompressionProxyState;
import app.cache.ConnectionDetailsManager;
import app.cache.forwarding.DataCompressionListener;
import app.cache.manager.ManualModeController;
import app.cache.manager.NetworkStateController;
import app.cache.usage.AgentSettingsStore;
import app.di.ProxyController;
import app.logging.LoggerProvider;
import app.prefs.PreferencesApi;

import org.slf4j.Logger;

public class SecureWifiSettingsDependencies {
    public PreferencesApi licenseStore;
    public DataCompressionListener accountService;
    public CompressionProxyState connectionCache;
    public ConnectionDetailsManager licenseCache;
    public NetworkStateController productService;
    public AgentSettingsStore deviceService;
    public ManualModeController messagingService;
    public ProxyController wifiSettings;
    /**
     * Created once when the class loads, from the factory on LoggerProvider.INSTANCE, and tagged
     * with the simple class name.
     */
    public static Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(SecureWifiSettingsDependencies.class.getSimpleName());

    /**
     * Leaves every field null, so callers must assign each one before it is used.
     */
    public SecureWifiSettingsDependencies() {
    }

    /**
     * Stores each argument in the field at the same position, and null arguments are kept as they
     * are.
     */
    public SecureWifiSettingsDependencies(PreferencesApi licenseStore, DataCompressionListener accountService, CompressionProxyState connectionCache, ConnectionDetailsManager licenseCache, NetworkStateController productService, AgentSettingsStore deviceService, ManualModeController messagingService, ProxyController wifiSettings) {
        this.licenseStore = licenseStore;
        this.accountService = accountService;
        this.connectionCache = connectionCache;
        this.licenseCache = licenseCache;
        this.productService = productService;
        this.deviceService = deviceService;
        this.messagingService = messagingService;
        this.wifiSettings = wifiSettings;
    }
}

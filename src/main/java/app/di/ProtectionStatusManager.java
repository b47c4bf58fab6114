package app.di;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.LocalizedTextConfig.CustomizableStrings;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.ProtectionStatusConfig;

import app.cache.manager.ProxyControlBase;
import app.prefs.FeatureType;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.ServiceState2;
import app.setup.model.FeatureController;
import app.setup.model.StatusInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the protection status the screens and the service show (app.notify.status.StatusNotifier
 * is the one the app uses): per-feature status from the feature switches, and the listeners that
 * get a fresh status snapshot whenever it may have changed.
 */
public abstract class ProtectionStatusManager implements FeatureController {
    public final PreferencesApi globalSettings;
    public final ProxyController featureController;
    public final ProxyControlBase textFormatter;
    /** Whether a change of the protection state is also shown as a notification. */
    public boolean notifyOnChange = true;
    /**
     * Guarded by its own monitor; every access below synchronizes on the list.
     */
    public final List<ConfigCallback> callbacks = new ArrayList<>();

    public ProtectionStatusManager(PreferencesApi globalSettings, ProxyController featureController,
                                   ProxyControlBase textFormatter) {
        this.globalSettings = globalSettings;
        this.featureController = featureController;
        this.textFormatter = textFormatter;
    }

    /** The current status snapshot handed to the listeners. */
    public abstract ProtectionStatusConfig newStatusConfig();

    /** Hands every listener a fresh status snapshot. */
    public void notifyListeners() {
        List<ConfigCallback> copy;
        synchronized (callbacks) {
            // With no listeners, no snapshot is built at all.
            if (callbacks.isEmpty()) {
                return;
            }
            // Listeners are called on a copy outside the lock, so a callback may add or remove
            // listeners. A listener removed meanwhile may still get this round.
            copy = new ArrayList<>(callbacks);
        }
        // One snapshot is shared by all listeners of this round.
        ProtectionStatusConfig config = newStatusConfig();
        for (ConfigCallback callback : copy) {
            callback.onConfigLoaded(config);
        }
    }

    @Override
    public void addListener(ConfigCallback callback) {
        synchronized (callbacks) {
            // Adding a listener that is already registered (by equals) keeps one entry, so it is
            // called once per round.
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }
    }

    @Override
    public void removeListener(ConfigCallback callback) {
        synchronized (callbacks) {
            // Removing a listener that is not registered does nothing.
            callbacks.remove(callback);
        }
    }

    /** Whether the feature switches are shown: the configuration's global toggle. */
    @Override
    public boolean isReady() {
        // Read from the configuration on every call; nothing is cached here.
        return MoboConfigInstance.get().getGlobal().getFeatureUI().isShowGlobalEnabledToggle();
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    /**
     * A feature switched off (or everything off by the master switch) is DISABLED; a switched-on
     * one is ENABLED while the service redirects traffic, ENABLED_NOT_RUNNING otherwise.
     */
    @Override
    public StatusInfo.Status getStatus(FeatureType feature, ConnectionType connectionType, ServiceState2 redirectingState) {
        boolean active;
        switch (feature) {
            case SECUREWIFI:
                active = featureController.isSecureWifiActive();
                break;
            case OPTIMIZE:
                active = featureController.isOptimizationActive();
                break;
            case SAFEWEB:
                active = featureController.isBlockingActive();
                break;
            case BONDING:
                active = featureController.isLoadBalancingActive();
                break;
            // Any other feature counts as active when any feature is enabled.
            default:
                active = featureController.isAnyFeatureEnabled();
                break;
        }
        // The master switch wins: with PrefKey.ENABLED off, every feature is DISABLED whatever its
        // own switch says.
        if (!active || !globalSettings.getBoolean(PrefKey.ENABLED)) {
            return StatusInfo.Status.DISABLED;
        }
        // Only STARTED counts as running; every other service state gives ENABLED_NOT_RUNNING.
        return redirectingState == ServiceState2.STARTED ? StatusInfo.Status.ENABLED
                : StatusInfo.Status.ENABLED_NOT_RUNNING;
    }

    @Override
    public String getStatusText(FeatureType feature, StatusInfo.Status status) {
        CustomizableStrings key;
        switch (status) {
            case ENABLED:
                key = CustomizableStrings.statusEnabled;
                break;
            case ENABLED_NOT_RUNNING:
                key = CustomizableStrings.statusNotRunning;
                break;
            // DISABLED and any other status share the disabled text.
            default:
                key = CustomizableStrings.statusDisabled;
                break;
        }
        // The constant's enum name is the lookup key, so renaming a CustomizableStrings constant
        // changes which text is found.
        return textFormatter.resolveValue(LocalizedTextConfig.get(key.name()));
    }
}

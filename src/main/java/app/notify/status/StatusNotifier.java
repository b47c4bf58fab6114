/*
 * Turns the shared VPN protection state into status labels, feature states and the unprotected
 * system notification. The constructor registers this object as a listener of that state. Nearly
 * every state callback just calls refreshNotification, which informs listeners and shows or clears
 * notification 20 only when protection changes. Label and status getters first push the caller's
 * redirecting state into the VPN state and then read its flags, and getFeatureState ranks the
 * reasons protection is missing. Several visibility checks also depend on the configuration's
 * user-toggle setting.
 */
package app.notify.status;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.LocalizedTextConfig.CustomizableStrings;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.ProtectionStatusConfig;

import app.di.ProtectionStatus;
import app.di.ProtectionStatusManager;
import app.di.ProxyController;
import app.cache.manager.ProxyControlBase;
import app.sps.auth.SpsAuthApi;
import app.setup.model.StatusInfo;
import app.prefs.FeatureType;
import app.prefs.ServiceState2;
import app.prefs.Diagnostics;
import app.prefs.PreferencesApi;
import app.cache.usage.AgentSettingsListener;
import app.logging.LoggerProvider;

import org.slf4j.Logger;

public class StatusNotifier extends ProtectionStatusManager implements AgentSettingsListener {
    public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(StatusNotifier.class.getSimpleName());
    /**
     * Shared VPN state read by every getter; this object sits in its listener list.
     */
    public final app.dns.ProtectionStatus vpnState;
    public final SpsAuthApi config;
    /**
     * Protection value at the end of the previous refreshNotification, used to detect transitions.
     */
    public boolean wasProtected;
    /**
     * One-shot flag: set on a connection type change, it suppresses the next UNPROTECTED
     * notification and is then cleared.
     */
    public boolean unprotectedShown;

    public StatusNotifier(PreferencesApi globalSettings,
                          ProxyController featureController,
                          ProxyControlBase textFormatter,
                          app.dns.ProtectionStatus vpnState,
                          SpsAuthApi config) {
        super(globalSettings, featureController, textFormatter);
        this.vpnState = vpnState;
        this.config = config;
        synchronized (vpnState) {
            vpnState.listeners.add(this);
        }
    }

    @Override
    public void setOnNet(boolean enable) {
        refreshNotification();
    }

    @Override
    public void setProtected(boolean enable) {
        refreshNotification();
    }

    @Override
    public void setSuspended(boolean logging) {
        refreshNotification();
    }

    @Override
    public void setHotspotActive(boolean enable) {
        refreshNotification();
    }

    @Override
    public void recheckProtection() {
        vpnState.isProtected();
        refreshNotification();
    }

    @Override
    public void setProtectedNetworkId(String server) {
        refreshNotification();
    }

    @Override
    public void setOtherVpnEnabled(boolean secure) {
        refreshNotification();
    }

    @Override
    public void setOffNet(boolean compress) {
        refreshNotification();
    }

    @Override
    public boolean isReady() {
        // Ready when either the base manager reports ready or the configuration allows the user
        // toggle.
        return super.isReady() || config.isUserToggleEnabled();
    }

    @Override
    public String getConnectionLabel(ConnectionType connectionType, ServiceState2 redirectingState, boolean longText) {
        // The caller's redirecting state is applied before any flag is read, so the label reflects
        // it.
        vpnState.onNetworkTrafficRedirectingStateChange(redirectingState);
        final StringBuilder statusText = new StringBuilder();
        if (vpnState.isProtected()) {
            if (vpnState.isOnNet()) {
                statusText.append(LocalizedTextConfig.get(CustomizableStrings.statusProtectedLocalNetwork.name()));
                // The sub-status line needs a known protected network and a getFeatureState result
                // other than NONE. While protected on-net, that result is NONE unless a problem
                // flag such as suspended or otherVpnEnabled is set.
                if (vpnState.hasProtectedNetwork()) {
                    ProtectionStatus currentProtectionStatus = currentProtectionStatus();
                    if (currentProtectionStatus != ProtectionStatus.NONE) {
                        statusText.append('\n');
                        statusText.append(currentStatusText());
                    }
                }
            } else {
                statusText.append(LocalizedTextConfig.get(CustomizableStrings.statusProtectedWifi.name()));
            }
        } else {
            statusText.append(LocalizedTextConfig.get(CustomizableStrings.statusUnprotectedBase.name())).append(' ').append(currentStatusText());
        }
        // Debug details appear only in the long text, and only when diagnostics or the debug
        // preference is on. Each flag is listed only in its unexpected state, for example "reg=n,"
        // when not registered.
        if (longText && (Diagnostics.debugEnabled || globalSettings.isDebugMode())) {
            // compact summary of the VPN state flags
            app.dns.ProtectionStatus state = vpnState;
            String details = new StringBuilder()
                    .append(state.isRegistered() ? "" : "reg=n,")
                    .append(state.providerAuthorization.hasAuthZToken() ? "" : "authz=n,")
                    .append(state.isProviderGood() ? "" : "prov=n,")
                    .append(!state.isOffNet() && !state.isOnNet()
                            ? (state.isOffNet() ? "" : "offNet=n,") + (state.onNet ? "" : "onNet=n,")
                            : "")
                    .append(state.suspended ? "suspended," : "")
                    .append(state.isInitializing() ? "init," : "")
                    .append(state.isUserDisabled() ? "disabled," : "")
                    .append(state.isVpnProfileRevoked() ? "vpnRevoked," : "")
                    .append(state.isRedirecting() ? "" : "redirecting=" + state.redirectingState + ",")
                    .append(!state.hasConnection() ? "conn=" + state.connectionType.name().charAt(0) : "")
                    .toString();
            if (details.length() > 0) {
                statusText.append('\n').append(details);
            }
        }
        // The whole label, debug lines included, passes through resolveValue once more before it
        // is returned.
        final String label = textFormatter.resolveValue(statusText.toString());
        LOG.debug("getStatusText: {}, subStatus={}", label, currentProtectionStatus().name());
        return label;
    }

    @Override
    public boolean isFeatureEnabled(FeatureUIConfig.BaseFeatureUIConfig selector) {
        return !selector.isHideAppBarSettings() && (config.isUserToggleEnabled());
    }

    @Override
    public StatusInfo.Status getStatus(FeatureType id, ConnectionType connectionType, ServiceState2 redirectingState) {
        // Only the feature type at ordinal 2 is answered from the VPN state: protected gives
        // ENABLED, initializing gives ENABLED_NOT_RUNNING, and anything else DISABLED. All other
        // types go to the base class.
        switch (id.ordinal()) {
            case 2:
                vpnState.onNetworkTrafficRedirectingStateChange(redirectingState);
                return vpnState.isProtected() ? StatusInfo.Status.ENABLED :
                        vpnState.isInitializing() ? StatusInfo.Status.ENABLED_NOT_RUNNING :
                                StatusInfo.Status.DISABLED;
            default:
                return super.getStatus(id, connectionType, redirectingState);
        }
    }

    @Override
    public String getDisplayName(ConnectionType connectionType, ServiceState2 redirectingState) {
        return getConnectionLabel(connectionType, redirectingState, true);
    }

    @Override
    public boolean isAuthRegistered() {
        FeatureUIConfig config2 = MoboConfigInstance.get().getGlobal().getFeatureUI();
        // With exactly one feature displayed this returns false, whatever the toggle settings.
        if (config2.getNumberFeaturesDisplayed() == 1) {
            return false;
        }
        return config2.isShowGlobalEnabledToggle() || (config.isUserToggleEnabled());
    }

    @Override
    public void setProviderGood(boolean notifyOnFailure) {
        refreshNotification();
    }

    @Override
    public void setRetryCount(int retries) {
        //do nothing
    }

    @Override
    public void refresh() {
        //do nothing
    }

    @Override
    public ProtectionStatus getFeatureState(ServiceState2 redirectingState) {
        vpnState.onNetworkTrafficRedirectingStateChange(redirectingState);
        if (vpnState.isProtected() && !vpnState.isOnNet()) {
            return ProtectionStatus.NONE;
        } else if (!vpnState.isRegistered()) {
            return ProtectionStatus.NOT_ACTIVATED;
        } else if (vpnState.isUserDisabled()) {
            return ProtectionStatus.DISABLED;
        } else if (vpnState.evaluateVpnProfileRevoked(false)) {
            return ProtectionStatus.VPN_PROFILE_REVOKED;
        } else if (vpnState.suspended) {
            return ProtectionStatus.SUSPENDED;
        } else if (vpnState.otherVpnEnabled) {
            return ProtectionStatus.OTHER_VPN_ACTIVE;
        } else if (vpnState.hotspotActive) {
            return ProtectionStatus.HOTSPOT_ENABLED;
        } else if (vpnState.captiveNetwork) {
            return ProtectionStatus.CAPTIVE_PORTAL;
        } else if (vpnState.isInitializing()) {
            return ProtectionStatus.INITIALIZING;
        } else if (!vpnState.hasConnection()) {
            return ProtectionStatus.NO_NETWORK_CONNECTION;
        } else if (vpnState.isProtected()) {
            return ProtectionStatus.NONE;
        } else {
            return ProtectionStatus.UNPROTECTED;
        }
    }

    @Override
    public boolean isSupported() {
        return super.isSupported() && config.isUserToggleEnabled();
    }

    @Override
    public ProtectionStatusConfig newStatusConfig() {
        return new ProtectionStatusConfig(this, vpnState);
    }

    @Override
    public void setCaptiveNetwork(boolean enable) {
        refreshNotification();
    }

    @Override
    public void onNetworkTrafficRedirectingStateChange(ServiceState2 newState) {
        refreshNotification();
    }

    @Override
    public void setRegistered(boolean enable) {
        refreshNotification();
    }

    @Override
    public void setUserDisabled(boolean state) {
        refreshNotification();
    }

    @Override
    public void setVpnRevoked(boolean enabled) {
        refreshNotification();
    }

    @Override
    public void setConnectionType(ConnectionType connectionType) {
        // Arms the one-shot suppression, so the refresh after a connection type change shows no
        // UNPROTECTED notification.
        unprotectedShown = true;
        refreshNotification();
    }

    public final ProtectionStatus currentProtectionStatus() {
        // Evaluates with the state's own stored redirecting state rather than a caller's.
        return getFeatureState(vpnState.redirectingState);
    }

    public final String currentStatusText() {
        ProtectionStatus status = currentProtectionStatus();
        return textFormatter.resolveValue(LocalizedTextConfig.get(status.text.name()));
    }

    /**
     * Synchronized so concurrent callbacks read and update wasProtected one at a time. Listeners
     * are notified on every call, but the notification work runs only when notifyOnChange is set.
     * wasProtected is updated either way, so transitions made while notifications are off are not
     * replayed later.
     */
    public final synchronized void refreshNotification() {
        notifyListeners();
        boolean isCurrentlyProtected = vpnState.isProtected();
        if (notifyOnChange) {
            LOG.debug("updateUnprotectedNotification() isCurrentlyProtected={}, wasProtected={}", isCurrentlyProtected, wasProtected);
            // Notification 20 is cleared only on the transition into protection.
            if (isCurrentlyProtected) {
                if (!wasProtected) {
                    LOG.info("Status: Protected, clearing unprotected notification, {}", vpnState);
                    textFormatter.setNotification(20);
                } else {
                    LOG.info("Status: Protected, already cleared unprotected notification, {}", vpnState);
                }
            } else if (vpnState.isInitializing()) {
                LOG.info("Status: Initializing, skipping unprotected notification, {}", vpnState);
            } else if (wasProtected) {
                ProtectionStatus status = currentProtectionStatus();
                // Suppression needs the UNPROTECTED status plus either the one-shot flag or a
                // running connectivity monitor; other unprotected reasons, such as SUSPENDED, are
                // still shown.
                boolean supressNotification = (unprotectedShown || vpnState.connectivityMonitor.isRunning()) && status == ProtectionStatus.UNPROTECTED;
                String statusText = currentStatusText();
                LOG.warn("Status: Unprotected, showing unprotected notification, {}", statusText);
                if (!supressNotification) {

                    // Uses the same id 20 that the protected branch clears, so both calls act on
                    // one notification.
                    textFormatter.startSessionWithLabel(20, textFormatter.resolveValue(LocalizedTextConfig.get(CustomizableStrings.notifUnprotectedTitle.name())), textFormatter.resolveValue(statusText), true, true, "ic_status_disabled");
                } else {
                    LOG.warn("Status: Unprotected, not notifying, {}", vpnState);
                    // Clearing the flag means it suppresses at most one notification.
                    unprotectedShown = false;
                }
            } else {
                LOG.info("Status: Unprotected, already showing unprotected notification, {}", vpnState);
            }
        }
        wasProtected = isCurrentlyProtected;
    }
}

package app.di;

import com.velledex.common.config.LocalizedTextConfig.CustomizableStrings;

/**
 * Why the device is not protected (the status screens' sub-status); NONE when it is protected.
 * Each status names the localized text that describes it.
 */
public enum ProtectionStatus {
    /**
     * NONE is the protected state; every other constant is a reason the device is not protected.
     */
    NONE(CustomizableStrings.statusNone),
    NOT_ACTIVATED(CustomizableStrings.statusNotActivated),
    DISABLED(CustomizableStrings.statusDisabled),
    VPN_PROFILE_REVOKED(CustomizableStrings.vpnProfileRevoked),
    SUSPENDED(CustomizableStrings.statusSuspended),
    OTHER_VPN_ACTIVE(CustomizableStrings.statusUnprotectedOtherVpnActive),
    HOTSPOT_ENABLED(CustomizableStrings.statusUnprotectedHotspotEnabled),
    CAPTIVE_PORTAL(CustomizableStrings.statusCaptivePortal),
    INITIALIZING(CustomizableStrings.statusInitializing),
    NO_NETWORK_CONNECTION(CustomizableStrings.statusNoNetworkConnection),
    UNPROTECTED(CustomizableStrings.statusUnprotected);

    /**
     * A key, not the text itself. It is resolved through LocalizedTextConfig by its name.
     */
    public final CustomizableStrings text;

    ProtectionStatus(CustomizableStrings text) {
        this.text = text;
    }
}

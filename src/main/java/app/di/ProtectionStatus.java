package app.di;

/**
 * Why the device is not protected (the status screens' sub-status); NONE when it is protected.
 */
public enum ProtectionStatus {
    NONE,
    NOT_ACTIVATED,
    DISABLED,
    VPN_PROFILE_REVOKED,
    SUSPENDED,
    OTHER_VPN_ACTIVE,
    HOTSPOT_ENABLED,
    CAPTIVE_PORTAL,
    INITIALIZING,
    NO_NETWORK_CONNECTION,
    UNPROTECTED
}

package com.velledex.agent.messaging.model;

/**
 * Kind of network a device is on. Code switches on the ordinals: WIFI=0, CELLULAR=1, NONE=2,
 * ROAMING=4; ordinals are also stored in the statistics databases.
 */
public enum ConnectionType {
    WIFI,
    CELLULAR,
    NONE,
    /**
     * OFFLINE holds ordinal 3. New constants belong at the end so stored ordinals keep their
     * meaning.
     */
    OFFLINE,
    ROAMING,
    VPN,
    NA,
    ALL
}

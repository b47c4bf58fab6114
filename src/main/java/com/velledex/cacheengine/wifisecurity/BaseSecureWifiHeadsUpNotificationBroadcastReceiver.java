package com.velledex.cacheengine.wifisecurity;

import android.content.BroadcastReceiver;

/**
 * The receiver of the secure-Wi-Fi heads-up notification's buttons, and of connectivity changes
 * while that notification shows.
 */
public abstract class BaseSecureWifiHeadsUpNotificationBroadcastReceiver extends BroadcastReceiver {

    /**
     * What a tap on the notification does. The receiver dispatches on the ordinal, so the order
     * is fixed.
     */
    public enum SecureWifiAction {
        /** Secure this network now. */
        LAUNCH_VPN,
        /** Open the screen that offers security (or the subscription). */
        LAUNCH_SECURE_WIFI_ACTIVITY,
        /** Secure this network automatically from now on. */
        ADD_TO_AUTO_SECURE,
        /** Stop securing this network automatically. */
        REMOVE_FROM_AUTO_SECURE,
        /** Do not warn about this network again. */
        ADD_DO_NOT_WARN,
        /** Proceed once without security. */
        PROCEED_WITHOUT,
        /**
         * The tracking values follow the user actions; since the receiver goes by ordinal, new
         * values belong at the end and none may be reordered or removed.
         */
        TRACK_ADDSECURITY,
        TRACK_PROCEEDWITHOUT,
        TRACK_IGNORE
    }
}

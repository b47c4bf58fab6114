package app.di;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import app.cache.error.WrappedException;

/**
 * Telephony facts for the connection monitor: whether the app may read the phone state, and a
 * signal strength reading with its scale.
 */
public final class TelephonyInfo {

    private TelephonyInfo() {
    }

    /** Fails when the app may not read the phone state. */
    public static void checkTelephonyAccess(Context context) throws WrappedException {
        // READ_PHONE_STATE is a runtime permission the user can revoke at any time, so this is
        // checked before each use.
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            throw new WrappedException("No permission to read the phone state");
        }
    }

    /** A signal reading: the level, the end of its scale and the scale's unit. */
    public static class SignalStrength2 {

        /**
         * The unit of level and max. For example, (3, 4, BARS) prints "3 bars (of 4)".
         */
        public enum SignalType { BARS, ASU, DBM, SNR }

        public final int level;
        public final int max;
        public final SignalType type;

        /**
         * level is not checked against max. Callers keep 0..max themselves.
         */
        public SignalStrength2(int level, int max, SignalType type) {
            this.level = level;
            this.max = max;
            this.type = type;
        }

        @Override
        public String toString() {
            return level + " " + type.name().toLowerCase() + " (of " + max + ")";
        }
    }
}

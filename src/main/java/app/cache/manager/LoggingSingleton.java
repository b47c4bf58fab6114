package app.cache.manager;

import com.velledex.common.config.MoboConfigInstance;

import app.prefs.PrefKey;
import app.prefs.PreferencesApi;

/**
 * When the software update check is due. The time of the next check is kept in the preferences
 * (SOFTWAREUPDATECHECK_TIME); a check that is due moves it on by the configured check interval.
 */
public enum LoggingSingleton {
    INSTANCE;

    /** Makes the first check due at once, unless a check time is already kept. */
    public synchronized void initialize(PreferencesApi settings) {
        // A stored 0 counts as unset.
        if (settings.getLong(PrefKey.SOFTWAREUPDATECHECK_TIME) == 0L) {
            settings.setLong(PrefKey.SOFTWAREUPDATECHECK_TIME, System.currentTimeMillis());
        }
    }

    /** Whether the check is due now; if so, the next check is scheduled one interval later. */
    public synchronized boolean isSoftwareUpdateCheckTime(PreferencesApi settings) {
        long now = System.currentTimeMillis();
        // The stored value is the time the next check is due, not the time of the last check.
        if (now < settings.getLong(PrefKey.SOFTWAREUPDATECHECK_TIME)) {
            return false;
        }
        long interval = MoboConfigInstance.get().getGlobal().getDisabledSoftwareUpdateCheckIntervalMillis();
        // Schedules from now rather than from the old due time, so checks missed while idle do not
        // pile up. Due at 1000, checked at 5000 with a 3600000 interval, the next check is due at
        // 3605000.
        settings.setLong(PrefKey.SOFTWAREUPDATECHECK_TIME, now + interval);
        return true;
    }
}

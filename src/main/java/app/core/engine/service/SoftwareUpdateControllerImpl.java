package app.core.engine.service;

import android.content.Context;
import android.content.Intent;

import com.velledex.cacheengine.manager.SoftwareUpdateCheckIntentService;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.cache.manager.LoggingSingleton;
import app.cache.manager.ServiceController;
import app.logging.LoggerProvider;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.TaskScheduler;

import java.util.HashSet;

import org.slf4j.Logger;

/**
 * The software update controller: the background tasks that SoftwareUpdateManager's alarm drives.
 * The update task starts the software update check when it is due; the report and status tasks
 * keep their own check times (PROBLEMREPORTCHECK_TIME, STATUSCHECK_TIME) one update interval
 * ahead; after the client disabled itself for too many unexpected restarts, auto re-enable clears
 * that state once the restart-counting period has passed.
 */
public class SoftwareUpdateControllerImpl implements ServiceController {
    public static final Logger LOG =
            LoggerProvider.INSTANCE.loggerFactory.getLogger(SoftwareUpdateControllerImpl.class.getSimpleName());

    public final Context context;

    public final PreferencesApi prefs;

    public SoftwareUpdateControllerImpl(Context context, PreferencesApi prefs) {
        this.context = context;
        this.prefs = prefs;
    }

    @Override
    public void scheduleAutoReenable() {
        // The delay is read from the config when scheduling. A later config change does not move a
        // re-enable that is already scheduled.
        long delay = MoboConfigInstance.get().getGlobal().getUnexpectedInitializationDisablePeriodMillis();
        LOG.warn("Auto re-enable in {} ms", delay);
        TaskScheduler.INSTANCE.scheduleTask(new Runnable() {
            @Override
            public void run() {
                reenable();
            }
        }, delay, 0L);
    }

    /** Clears the excessive-restart disable and the restart times it was counted from. */
    public void reenable() {
        // Nothing changes when the client is not disabled. A repeated or late re-enable therefore
        // keeps the recorded restart times.
        if (prefs.getBoolean(PrefKey.DISABLED_EXCESSIVE_RESTARTS)) {
            LOG.warn("Auto re-enable: clearing {}", PrefKey.DISABLED_EXCESSIVE_RESTARTS);
            prefs.setBoolean(PrefKey.DISABLED_EXCESSIVE_RESTARTS, false);
            // The restart times are cleared together with the flag, so counting starts again from
            // none after a re-enable.
            prefs.setStringSet(PrefKey.UNEXPECTED_INITIALIZATION_TIMES, new HashSet<String>());
        }
    }

    @Override
    public void startUpdateTask() {
        if (LoggingSingleton.INSTANCE.isSoftwareUpdateCheckTime(prefs)) {
            LOG.warn("Starting the software update check");
            try {
                context.startService(new Intent(context, SoftwareUpdateCheckIntentService.class));
            } catch (IllegalStateException e) {
                // Background start not allowed now; the next alarm tries again.
                LOG.warn("Software update check not started: {}", e.getMessage());
            }
        }
    }

    @Override
    public void startReportTask() {
        advanceCheckTime(PrefKey.PROBLEMREPORTCHECK_TIME);
    }

    @Override
    public void startStatusCheck() {
        advanceCheckTime(PrefKey.STATUSCHECK_TIME);
    }

    @Override
    public void startAllTasks() {
        // Each task checks its own due time, so one call may start none, some or all of them.
        startUpdateTask();
        startReportTask();
        startStatusCheck();
    }

    /** True when the check kept under this key is due; the next one is then set an interval later. */
    public boolean advanceCheckTime(PrefKey key) {
        long now = System.currentTimeMillis();
        // The stored value is the next due time in epoch milliseconds. While now is before it,
        // nothing changes and false is returned.
        if (now < prefs.getLong(key)) {
            return false;
        }
        GlobalConfig global = MoboConfigInstance.get().getGlobal();
        // The next time is counted from now, not from the old due time, so missed intervals are
        // skipped. Example: due at 1,000, run at 5,000, interval 3,600,000 gives a next time of
        // 3,605,000.
        prefs.setLong(key, now + global.getExpiredUpdateCheckIntervalMillis());
        LOG.debug("{} due, next in {} ms", key, global.getExpiredUpdateCheckIntervalMillis());
        return true;
    }
}

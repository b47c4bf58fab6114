/*
 * Loads the stored unexpected initialization times from preferences once, at construction, into a
 * sorted set of longs.
 */
package app.response.canned;

import app.logging.LoggerProvider;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.util.FormatHelper;

import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;

/** Keeps track of unexpected initialization times */
public class InitTimeTracker {
    public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(InitTimeTracker.class.getSimpleName());
    public final TreeSet<Long> initTimes;
    public final PreferencesApi settings;

    public InitTimeTracker(PreferencesApi settings) {
        this.settings = settings;
        initTimes = buildInitTimes(settings);
    }

    private static TreeSet<Long> buildInitTimes(PreferencesApi settings) {
        // A TreeSet orders the times numerically, e.g. stored strings 30 and 5 iterate as 5 then
        // 30, and collapses duplicates.
        TreeSet<Long> result = new TreeSet<>();

        Set<String> initTimeStrings = settings.getStringSet(PrefKey.UNEXPECTED_INITIALIZATION_TIMES);
        for (String initTimeString : initTimeStrings) {
            try {
                // A string that isn't a valid long, such as 12a, is logged and skipped, so one bad
                // entry doesn't stop the rest from loading.
                long initTime = Long.parseLong(initTimeString);
                result.add(initTime);
                logger.debug("buildInitTimes: Adding " + initTime);
            } catch (NumberFormatException ignored) {
                FormatHelper.warnWith("Ignoring invalid initialization time: ", initTimeString, logger);
            }
        }
        return result;
    }
}

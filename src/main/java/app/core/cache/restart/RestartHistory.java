package app.core.cache.restart;

import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;

import app.logging.LoggerProvider;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;

/**
 * The times (ms) of the unexpected restarts kept in the preferences, oldest first.
 */
public class RestartHistory {
    public static final Logger LOGGER = LoggerProvider.INSTANCE.loggerFactory.getLogger(RestartHistory.class.getSimpleName());

    public final PreferencesApi settings;
    public final TreeSet<Long> times = new TreeSet<>();

    public RestartHistory(PreferencesApi settings) {
        this.settings = settings;
        Set<String> stored = settings.getStringSet(PrefKey.UNEXPECTED_INITIALIZATION_TIMES);
        if (stored != null) {
            for (String time : stored) {
                try {
                    times.add(Long.parseLong(time));
                } catch (NumberFormatException e) {
                    LOGGER.warn("Ignoring restart time " + time);
                }
            }
        }
    }
}

/*
 * Hands out one SimpleLogger per class name, created on first request and cached in a static map.
 */
package f.g.q.client;

import java.util.HashMap;
import java.util.Map;

public final class LoggerFactory2 {
    public static final LogHandler defaultHandler = new LogHandler() {};
    public static final Map<String, AppLogger> loggers = new HashMap<>();

    public static AppLogger getLogger(final Class<?> clazz) {
        String clsname = clazz.getName();

        // Lookup and insert share one lock on the map, so two threads asking for the same class
        // get the same logger instance.
        synchronized (loggers) {
            AppLogger l = loggers.get(clsname);

            if (l == null) {
                l = new SimpleLogger(clsname, defaultHandler);
                loggers.put(clsname, l);
            }

            return l;
        }
    }
}

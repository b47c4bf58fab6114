/*
 * Injectable WifiSessionListener that keeps the three collaborators supplied to its @Inject
 * constructor, so a dependency-injection container can build it.
 */
package app.cache.manager;

import app.logging.LoggerProvider;
import app.prefs.PreferencesApi;
import app.json.JsonParser;

import javax.inject.Inject;

import org.slf4j.Logger;

public class SessionProvider implements WifiSessionListener {
    public static final Logger LOG =
            LoggerProvider.INSTANCE.loggerFactory.getLogger(SessionProvider.class.getSimpleName());
    public final ReportMarker cacheFactory;

    public final PreferencesApi settings;
    public final JsonParser clock;

    @Inject
    public SessionProvider(ReportMarker cacheFactory, JsonParser clock,  PreferencesApi settings) {
        this.cacheFactory = cacheFactory;
        this.settings = settings;
        this.clock = clock;
    }
}

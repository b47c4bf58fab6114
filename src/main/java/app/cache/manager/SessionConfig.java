/*
 * Groups preferences, the global config, an enabled flag and a report listener, all fixed at
 * construction, with one mutable timestamp.
 */
package app.cache.manager;

import app.logging.LoggerProvider;
import app.report.events.ReportEventListener;
import app.prefs.PreferencesApi;

import com.velledex.common.config.GlobalConfig;

import org.slf4j.Logger;

public class SessionConfig {
    public static final Logger LOG =
            LoggerProvider.INSTANCE.loggerFactory.getLogger(SessionConfig.class.getSimpleName());

    public final PreferencesApi settings;
    public final GlobalConfig globalConfig;
    public final boolean enabled;
    public final ReportEventListener connectionInfo;
    /**
     * The only field the constructor leaves unset, so it starts at 0; it is neither final nor
     * guarded, so any holder may overwrite it.
     */
    public long lastUpdate;

    public SessionConfig(PreferencesApi settings, GlobalConfig globalConfig,
                         boolean enabled, ReportEventListener connectionInfo) {
        this.settings = settings;
        this.globalConfig = globalConfig;
        this.enabled = enabled;
        this.connectionInfo = connectionInfo;
    }
}

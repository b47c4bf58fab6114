/*
 * Refreshes a YAML override by delegating to a sync task held in the shared config registry.
 * updateYaml fetches that task, gives it this updater's preferences and asks it to download the
 * given path. It reports the outcome as a boolean.
 */
package f.g.notification;

import app.cache.manager.ProxyControlBase;
import app.prefs.PreferencesApi;
import app.logging.LoggerProvider;
import app.cache.usage.ProblemReportBackend;
import app.config.sync.AccountSyncTask;
import app.config.sync.ConfigRegistry;
import app.json.JsonParser;
import f.g.q.j.session.SessionManager;

import java.io.IOException;

import org.slf4j.Logger;

public class OverrideUpdater {
    public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(OverrideUpdater.class.getName());
    public JsonParser parser;
    public PreferencesApi settings;
    public SessionManager sessionManager;
    public ProblemReportBackend reportBackend;
    public ProxyControlBase proxyControl;

    public OverrideUpdater(JsonParser parser, PreferencesApi settings,
                           SessionManager sessionManager, ProblemReportBackend reportBackend, ProxyControlBase proxyControl) {
        this.parser = parser;
        this.settings = settings;
        this.sessionManager = sessionManager;
        this.reportBackend = reportBackend;
        this.proxyControl = proxyControl;
    }

    public final boolean updateYaml(String lastYaml) {

        logger.debug("updateYaml={}", lastYaml);

        // The entry's instance is cast to AccountSyncTask, so an instance of any other type throws
        // ClassCastException to the caller.
        AccountSyncTask output = (AccountSyncTask)
                    ConfigRegistry.entries.get("OVERRIDE_ODB").getInstance();
        boolean success = false;
        // The settings must be set on the task before downloading.
        output.configStore = settings;
        try {
            AccountSyncTask.LOGGER.debug("Download new YAML from S3 - FilePath={}", lastYaml);
            // An IOException from the download is swallowed and leaves success false. Other
            // exceptions are not caught and propagate.
            success = output.downloadYaml(lastYaml);
        } catch (IOException ignored) { }

        return success;
    }

}

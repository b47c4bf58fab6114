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
    public static final Logger log = LoggerProvider.INSTANCE.loggerFactory.getLogger(OverrideUpdater.class.getName());
    public JsonParser jsonParser;
    public PreferencesApi store;
    public SessionManager config;
    public ProblemReportBackend downloader;
    public ProxyControlBase context;

    public OverrideUpdater(JsonParser jsonParser, PreferencesApi store,
                           SessionManager config, ProblemReportBackend downloader, ProxyControlBase context) {
        this.jsonParser = jsonParser;
        this.store = store;
        this.config = config;
        this.downloader = downloader;
        this.context = context;
    }

    /**
     * Returns false when the download throws IOException; other exceptions propagate.
     */
    public final boolean handleNewYaml(String lastYaml) {

        log.debug("handleNewYaml={}", lastYaml);

        // Assumes the registry holds an "OVERRIDE_ODB" entry whose instance is an AccountSyncTask;
        // otherwise this throws.
        AccountSyncTask output = (AccountSyncTask)
                    ConfigRegistry.entries.get("OVERRIDE_ODB").getInstance();
        boolean success = false;
        // The store must be set on the task before downloading.
        output.configStore = store;
        try {
            AccountSyncTask.LOGGER.debug("Download new YAML from S3 - FilePath={}", lastYaml);
            success = output.downloadYaml(lastYaml);
        } catch (IOException ignored) { }

        return success;
    }

}

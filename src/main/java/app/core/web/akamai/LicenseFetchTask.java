package app.core.web.akamai;

import org.slf4j.Logger;

import java.io.IOException;

import app.json.JsonParser;
import app.logging.LoggerProvider;
import app.prefs.ResultCallback;

/**
 * Fetches the protection profile off the main thread and hands it to the callback; a failed
 * fetch is logged and the callback is not called.
 */
public class LicenseFetchTask implements Runnable {
    public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(LicenseFetchTask.class.getSimpleName());

    public final AkamaiWebApi api;
    public final JsonParser parser;
    public final ResultCallback callback;

    public LicenseFetchTask(AkamaiWebApi api, JsonParser parser, ResultCallback callback) {
        this.api = api;
        this.parser = parser;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            LicenseSummary summary = api.fetchLicense(parser);
            // When the parser gives null, the callback is skipped, so the callback only ever
            // receives a profile.
            if (summary != null) {
                callback.callback(summary);
            }
        } catch (IOException | RuntimeException e) {
            LOG.warn("Unable to fetch the protection profile", e);
        }
    }
}

package app.core.web.akamai;

import org.slf4j.Logger;

import java.io.IOException;
import java.util.List;

import app.json.JsonParser;
import app.logging.LoggerProvider;
import app.prefs.ResultCallback;

/**
 * Fetches the categories that a protection profile blocks off the main thread and hands the list
 * to the callback; a failed fetch is logged and the callback is not called.
 */
public class LicenseSyncTask implements Runnable {
    public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(LicenseSyncTask.class.getSimpleName());

    public final AkamaiWebApi api;
    public final String profile;
    public final JsonParser parser;
    public final ResultCallback callback;

    public LicenseSyncTask(AkamaiWebApi api, String profile, JsonParser parser, ResultCallback callback) {
        this.api = api;
        this.profile = profile;
        this.parser = parser;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            // A null profile asks the configured URL with no suffix.
            List<String> categories = api.fetchBlockedCategories(profile, parser);
            // Unlike the profile fetch, a null list from the parser is passed to the callback as
            // it is.
            callback.callback(categories);
        } catch (IOException | RuntimeException e) {
            LOG.warn("Unable to fetch the blocked categories", e);
        }
    }
}

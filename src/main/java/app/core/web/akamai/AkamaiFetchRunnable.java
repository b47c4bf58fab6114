package app.core.web.akamai;

import org.slf4j.Logger;

import java.io.IOException;

import app.json.JsonParser;
import app.logging.LoggerProvider;
import app.prefs.ResultCallback;

/**
 * Fetches the blocked-content count off the main thread and hands it to the callback as an
 * Integer; a failed fetch is logged and the callback is not called.
 */
public class AkamaiFetchRunnable implements Runnable {
    public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(AkamaiFetchRunnable.class.getSimpleName());

    public final AkamaiWebApi api;
    public final JsonParser parser;
    public final ResultCallback callback;

    public AkamaiFetchRunnable(AkamaiWebApi api, JsonParser parser, ResultCallback callback) {
        this.api = api;
        this.parser = parser;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            // The int is boxed to an Integer. A null parse reaches the callback as 0.
            callback.callback(api.fetchBlockedCount(parser));
        } catch (IOException | RuntimeException e) {
            LOG.warn("Unable to fetch the blocked count", e);
        }
    }
}

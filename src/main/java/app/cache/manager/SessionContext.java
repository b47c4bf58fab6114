/*
 * Wraps an Android Context in a final field alongside a logger; the class adds no behaviour.
 */
package app.cache.manager;

import android.content.Context;

import app.logging.LoggerProvider;

import org.slf4j.Logger;

public class SessionContext {
    public static final Logger LOG =
            LoggerProvider.INSTANCE.loggerFactory.getLogger(SessionContext.class.getSimpleName());
    public final Context context;

    public SessionContext(Context context) {
        this.context = context;
    }
}

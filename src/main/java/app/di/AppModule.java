package app.di;

import android.content.Context;

import app.logging.LoggerProvider;

import dagger.Module;

import org.slf4j.Logger;

/**
 * The application module: holds the application context that the providers build on. The
 * providers themselves stand inlined in the factories of this package.
 */
@Module
public class AppModule {

    public static final Logger LOGGER = LoggerProvider.INSTANCE.loggerFactory.getLogger(AppModule.class.getSimpleName());
    /**
     * LOGGER, LOG, log and logger all name the same logger.
     */
    public static final Logger LOG = LOGGER;
    public static final Logger log = LOGGER;
    public static final Logger logger = LOGGER;

    /** When set before the task scheduler is first used, the scheduler runs without an executor. */
    public static boolean schedulerDisabled = false;

    public static boolean isSchedulerDisabled() {
        return schedulerDisabled;
    }

    public final Context context;
    public final Context application;

    public AppModule(Context context) {
        this.context = context;
        // Falls back to the context itself when it has no application context, so application is
        // never null for a non-null context.
        this.application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
}

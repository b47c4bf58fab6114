/*
 * Holds an injected Context together with a logger shared by the whole class.
 */
package app.di;

import android.content.Context;

import app.logging.LoggerProvider;

import javax.inject.Inject;

import org.slf4j.Logger;

public class LoggedContextHolder {

    /**
     * Created once at class load from the LoggerProvider singleton; getLogger returns this same
     * logger for every instance.
     */
    public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(LoggedContextHolder.class.getSimpleName());
    public final Context context;

    @Inject public LoggedContextHolder(Context context) {
        this.context = context;
    }


    public Logger getLogger() {
        return logger;
    }
}

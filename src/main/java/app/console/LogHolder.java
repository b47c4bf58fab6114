/*
 * Holds one shared logger, created at class load and named after this class.
 */
package app.console;

import app.logging.LoggerProvider;

import org.slf4j.Logger;

public class LogHolder {

    public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(LogHolder.class.getSimpleName());
}

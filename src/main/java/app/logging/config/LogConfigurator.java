/*
 * Contract for storing, applying and reading a log level and creating loggers.
 */
package app.logging.config;

import org.slf4j.Logger;

public interface LogConfigurator {
    void applyLevel();
    void setLevel2(LogLevel level);
    LogLevel getLevel();
    Logger getLogger(String format);
}

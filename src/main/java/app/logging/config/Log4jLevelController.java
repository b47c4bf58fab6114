/*
 * Holds one application log level and applies it to log4j: getLogger records each logger name and
 * sets its level at once, while applyLevel pushes the current level to every recorded logger and
 * the root logger. setLevel2 only stores the level, so applyLevel must follow it for existing
 * loggers to change. applyLevel also enlarges the root logger's rolling file appenders at verbose
 * levels and restores their saved limits later.
 */
package app.logging.config;

import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.RollingFileAppender;
import org.slf4j.LoggerFactory;

public class Log4jLevelController implements LogConfigurator {

    public static final LogLevel DEFAULT_LEVEL = LogLevel.WARN;
    /**
     * Null maps to INFO here, unlike setLevel2, which turns null into WARN.
     */
    public static Level toLog4jLevel(LogLevel level) {
        if(level == null)
            return Level.INFO;
        switch (level) {
            case FATAL:
                return Level.FATAL;
            case ERROR:
                return Level.ERROR;
            case WARN:
                return Level.WARN;
            case INFO:
                return Level.INFO;
            case DEBUG:
                return Level.DEBUG;
            case TRACE:
                return Level.TRACE;
            case ALL:
                return Level.ALL;
            default:
                return Level.INFO;
        }
    }

    public final List<String> loggerNames = new LinkedList<>();
    /**
     * One saved pair serves all rolling appenders; -1 means nothing saved yet, and the values stay
     * after a restore, so later calls restore again.
     */
    public int savedBackupIndex = -1;
    public long savedFileSize = -1;

    public LogLevel level = DEFAULT_LEVEL;

    @Override
    public void applyLevel() {
        LogLevel logLevel = level;
        Level log4jLevel = toLog4jLevel(logLevel);
        // Locked on the name list so a getLogger call cannot add a name while levels are being
        // applied.
        synchronized (loggerNames) {
            for (String curLoggerName : loggerNames) {
                Logger.getLogger(curLoggerName).setLevel(log4jLevel);
            }
            Logger.getRootLogger().setLevel(log4jLevel);
        }

        Enumeration appenders = Logger.getRootLogger().getAllAppenders();
        while(appenders.hasMoreElements()) {
            Appender appender = (Appender)appenders.nextElement();
            if(appender instanceof RollingFileAppender) {
                RollingFileAppender f = (RollingFileAppender)appender;
                // at DEBUG or more verbose, raise the rollover limits and remember the old ones for restoring later
                if(logLevel.value >= LogLevel.DEBUG.value) {
                    // Limits are only raised, never lowered: a max backup index of 3 is saved and
                    // set to 10, while 20 is left alone and nothing is saved.
                    if(f.getMaxBackupIndex() < 10) {
                        savedBackupIndex = f.getMaxBackupIndex();
                        f.setMaxBackupIndex(10);
                    }
                    // 50*1024*1024 is 52,428,800 bytes.
                    if(f.getMaximumFileSize() < (50*1024*1024)) {
                        savedFileSize = f.getMaximumFileSize();
                        f.setMaximumFileSize(50*1024*1024);
                    }
                } else {
                    if(savedBackupIndex != -1) {
                        f.setMaxBackupIndex(savedBackupIndex);
                    }
                    if(savedFileSize != -1) {
                        f.setMaximumFileSize(savedFileSize);
                    }
                }
            }
        }
    }

    @Override
    public void setLevel2(LogLevel level) {
        if(level == null) {
            level = DEFAULT_LEVEL;
        }
        this.level = level;
    }

    @Override
    public LogLevel getLevel() {
        return level;
    }

    @Override
    public org.slf4j.Logger getLogger(String name) {
        Level level2 = toLog4jLevel(level);
        synchronized (loggerNames) {
            loggerNames.add(name);
            Logger.getLogger(name).setLevel(level2);
        }
        return LoggerFactory.getLogger(name);
    }

}

package app.console;

import app.prefs.LoggerHolder;

import org.slf4j.Logger;

public class LogHolder {

    public static final Logger logger = LoggerHolder.INSTANCE.loggerFactory.getLogger(LogHolder.class.getSimpleName());
}

package f.g.q.client;

import java.io.Serializable;

/**
 * Serializable record of one log call, as filled by SimpleLogger.buildEvent; exceptionClass and
 * stackTrace are empty strings when no error was given.
 */
public class LogEvent implements Serializable {

    public String message;
    public String loggerName;
    public int level;
    public String exceptionClass;
    public String threadName;
    public String stackTrace;
}

/*
 * Turns each log call into a LogEvent carrying the message, logger name, thread name, level, and
 * any error's class and stack trace. logMessage and logError both use level 20000 and discard the
 * built event, so buildEvent is the only way to get it back.
 */
package f.g.q.client;

import java.io.PrintWriter;
import java.io.StringWriter;

public class SimpleLogger implements AppLogger
    {
        public final String loggerName;
        public final LogHandler handler;

        public SimpleLogger(final String loggerName, final LogHandler handler) {
            this.loggerName = loggerName;
            this.handler = handler;
        }

        @Override
        public void logError(String msg, Throwable error) {
            buildEvent(20000, msg, error);
        }

        @Override
        public void logMessage(String msg) {
            buildEvent(20000, msg, null);
        }

        public final LogEvent buildEvent(int level, String message, Throwable error){
            final LogEvent event = new LogEvent();
            event.message = message;
            // the time is read but not kept
            System.currentTimeMillis();
            event.loggerName = loggerName;
            event.threadName = Thread.currentThread().getName();
            event.level = level;

            // The stack trace is printed into a StringWriter so it can be kept as one string.
            // Without an error, both fields are set to empty strings rather than left null.
            if (error != null) {
                event.exceptionClass = error.getClass().getName();
                final StringWriter stringWriter = new StringWriter();
                error.printStackTrace(new PrintWriter(stringWriter, true));
                event.stackTrace = stringWriter.getBuffer().toString();
            } else {
                event.exceptionClass = "";
                event.stackTrace = "";
            }
            return event;
        }
    }

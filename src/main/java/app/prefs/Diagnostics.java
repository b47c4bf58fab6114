/*
 * Holds the debug switch, reports failed assertions and writes thread dumps. A static initializer
 * sets debugEnabled once, when the class loads. It reads the DEBUG environment variable or, if
 * that is absent, the DEBUG system property. assertWithMessage reads the flag to decide whether a
 * failed condition is thrown or only logged, and assertTrue routes through it with a fixed
 * message. dumpThreads writes a text snapshot of every live thread's stack to a file.
 */
package app.prefs;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import app.io.util.FileIO;
import app.logging.LoggerProvider;
import org.slf4j.Logger;

/**
 * A utility class for logging diagnostic info
 *
 */
public class Diagnostics {
  /**
   * The logger comes from the shared LoggerProvider factory and is named by the simple class name,
   * not the fully qualified one.
   */
  public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(Diagnostics.class.getSimpleName());
  public static boolean debugEnabled;

  static {

    // The environment variable takes precedence over the system property. Only the text true, in
    // any letter case, turns debug on, so values like 1 or yes leave it false.
    String env = System.getenv("DEBUG");
    if (null == env) env = System.getProperty("DEBUG");
    debugEnabled = null != env && env.equalsIgnoreCase("true");

    String adminMode = System.getenv("MOBO_ADMIN");
    if (adminMode == null) adminMode = System.getProperty("MOBO_ADMIN");
    if (adminMode != null) {
      adminMode.equalsIgnoreCase("true");
    }

    String android = System.getenv("ANDROID");
    if (android == null) android = System.getProperty("ANDROID");
    if (android != null) {
      android.equalsIgnoreCase("true");
    }
  }

	public static boolean assertTrue(boolean condition) {
		return assertWithMessage(condition, "Condition failed");
	}
  
	/**
	 * Returns true in every case that does not throw. Outside debug runs, callers therefore cannot
	 * tell a failed check from a passed one by the return value, and the failure shows only in the
	 * error log.
	 */
	public static boolean assertWithMessage(boolean condition, String message) {
		if (condition) {
			return true;
		}
		
		AssertionError err = new AssertionError(message);
		logger.error("ASSERTION", err);
		
		// In debug runs the logged AssertionError is thrown, and because it is an Error it passes
		// through catch blocks for Exception.
		if(debugEnabled) {
			throw err;
		}
		else {
			return true;
		}
	}

  public static void dumpThreads(String filePath) throws IOException {
      Map<Thread,StackTraceElement[]> allDefaultThreads = Thread.getAllStackTraces();
      StringBuilder buff = new StringBuilder();

      // Each thread gets a header line with its id, state and name, followed by one indented line
      // per stack frame.
      for (Map.Entry<Thread,StackTraceElement[]> entry : allDefaultThreads.entrySet()) {
          buff.append("Thread id=")
                  .append(entry.getKey().getId())
                  .append(" state=")
                  .append(entry.getKey().getState())
                  .append(" name=")
                  .append(entry.getKey().getName())
                  .append('\n');

          for (StackTraceElement s : entry.getValue()) {
              buff.append("  ")
                      .append(s.toString())
                      .append('\n');
          }
      }

      FileIO.writeText(new File(filePath), buff.toString());
  }

    public static boolean isDebug() {
        return debugEnabled;
    }
}

package app.prefs;

public class PlatformFlags {
  public static boolean strict = false;
  
  public static boolean enabledFlag = true;
  
  public static Boolean cachedJ2objc = null;

  /**
   * Detects whether the "environment.j2objc" system property is set to "true".
   *
   * @return whether this library is running under j2objc.
   */
  public static boolean isJ2objc() {
    // The property is read once and the result is cached for the life of the process, so later
    // changes to it are ignored. This lazy fill is not synchronized.
    if (cachedJ2objc == null) {
      String environment = System.getProperty("environment.j2objc");
      cachedJ2objc = (environment != null && environment.equals("true"));
    }
    return cachedJ2objc;
  }

  /**
   * Alias of isJ2objc with the same cached result.
   */
  public static boolean isJ2objcEnabled() {
      return isJ2objc();
  }

  public static boolean verbose = false;

  /**
   * In strict mode, network access from the main thread is reported as an assertion failure.
   */
  public static void checkNetworkAccess() {
    if (strict && "main".equals(Thread.currentThread().getName())) {
      Diagnostics.assertWithMessage(false, "Network access on the main thread");
    }
  }
}

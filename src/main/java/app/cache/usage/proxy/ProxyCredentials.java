package app.cache.usage.proxy;

/** The compression proxy's credentials: preset ones win over the ones taken from the config. */
public final class ProxyCredentials {
  /** Guards both arrays. */
  public static final Object lock = new Object();

  public static String[] presetCredentials;

  public static String[] configCredentials;

  private ProxyCredentials() {
  }
}

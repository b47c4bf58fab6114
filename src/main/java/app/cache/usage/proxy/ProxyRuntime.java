package app.cache.usage.proxy;

/** Names the runtime that the proxy commands come from; reading the label initializes the class. */
public final class ProxyRuntime {
  public static final String label = ProxyRuntime.class.getName();

  private ProxyRuntime() {
  }
}

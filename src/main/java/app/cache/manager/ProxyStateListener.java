package app.cache.manager;

/**
 * Very simple interface for get/set enabled.
 */
public interface ProxyStateListener {

  boolean isEnabled();

  /**
   * The getter and setter work over a single boolean enabled flag.
   */
  void setEnabled(boolean enabled);

}

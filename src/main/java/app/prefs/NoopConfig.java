/*
 * The constructor takes an enabled flag but stores nothing, so instances carry no state.
 */
package app.prefs;

public class NoopConfig {
  public NoopConfig(boolean enabled) {}
}

/*
 * Immutable holder for one enabled value, fixed at construction.
 */
package app.prefs;

public class Flag {
  public final boolean enabled;

  public Flag(boolean enabled) {
    this.enabled = enabled;
  }
}

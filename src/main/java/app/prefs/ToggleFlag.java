/*
 * Immutable holder for one active value, fixed at construction.
 */
package app.prefs;

public class ToggleFlag {
  public final boolean active;

  public ToggleFlag(boolean active) {
    this.active = active;
  }
}

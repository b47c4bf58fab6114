/*
 * Declares one method, getLabel, returning the implementer's label string.
 */
package app.prefs;

public interface Labeled {

  public String getLabel();
}

package app.prefs;

/**
 * Marker interface. Tag2 carries no members.
 */
public interface Marked {
  public interface Tag2 {}
}

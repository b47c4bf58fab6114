package app.prefs;

/**
 * A preferences store paired with a preference name.
 *
 */
public class PrefSession {
  public final PrefStore store;
  public final String namespace;
  
  /**
   * The defaults argument is accepted but not stored.
   */
  public PrefSession(PrefStore store, String preferenceName, PrefDefaults defaults) {
    this.store = store;
    this.namespace = preferenceName;
  }
}

/*
 * Contract for loading, updating and saving agent preferences and for registering change
 * callbacks; get may throw session or wrapped errors, while getActualPreferences declares none.
 */
package app.account.store;

import app.cache.key.AgentPreferences;
import f.g.q.j.session.Callback2;
import app.cache.manager.SessionException;
import app.cache.error.WrappedException;

public interface PreferencesManager {
  AgentPreferences get() throws SessionException, WrappedException;

  void updateObject(AgentPreferences prefs)
      throws SessionException, WrappedException;

  void savePreferences(AgentPreferences prefs) throws SessionException;
  void addObjectManagerListener(Callback2<AgentPreferences> listener);

  AgentPreferences getActualPreferences();

  /**
   * @return whether the preferences are loaded from a backing store.
   */
  boolean loadsFromBackingStore();
}

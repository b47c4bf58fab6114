package app.agent.db.mapping;

import app.prefs.PreferencesApi;

/**
 * Holds the preferences read and written by the monthly statistics DAO.
 */
public class StatsSettings {

   /**
    * Holds the stored time of the last weekly refresh used by isRefreshDue.
    */
   public final PreferencesApi prefs;

   public StatsSettings(final PreferencesApi prefs) {
      this.prefs = prefs;
   }
}

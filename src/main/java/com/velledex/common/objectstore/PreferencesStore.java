/*
 * Maps the fields of AgentPreferences onto separate entries of a key-value PrefStore, each stored
 * under a key formed from a common prefix and the field's name. load reads every entry into a
 * fresh AgentPreferences and falls back to that object's own value when a key is absent. save
 * writes the same eight keys back, so both methods must use identical names for a value to survive
 * a round trip.
 */
package com.velledex.common.objectstore;

import app.util.FormatHelper;
import app.prefs.PrefStore;
import app.cache.key.AgentPreferences;

public class PreferencesStore implements PreferencesStoreAPI {
    /**
     * Key-value store given to the constructor; every read and write goes through it.
     */
    private PrefStore sharedPreferencesStore;

    /**
     * Combines the "preferences." prefix with the name to form the key that both load and save
     * use.
     */
    private String keyForPreferenceName(String preferenceName) {
        return FormatHelper.concat("preferences.", preferenceName);
    }

    @Override
    public AgentPreferences load() {
        // The new object is built with a null config, and its current field values are the
        // defaults passed to each getter, so a key missing from the store leaves that field
        // unchanged.
        AgentPreferences preferences = new AgentPreferences(null);

        preferences.agentGuid = sharedPreferencesStore.getString(
                keyForPreferenceName("managementConsoleAgentGuid"),
                preferences.agentGuid);
        preferences.ownerGuid = sharedPreferencesStore.getString(
                keyForPreferenceName("managementConsoleOwnerGuid"),
                preferences.ownerGuid);
        preferences.baseGuid = sharedPreferencesStore.getString(
                keyForPreferenceName("managementConsoleBaseGuid"),
                preferences.baseGuid);
        preferences.agentOid = sharedPreferencesStore.getLong(
                keyForPreferenceName("agentOid"),
                preferences.agentOid);
        preferences.daysActiveCount = sharedPreferencesStore.getLong(
                keyForPreferenceName("daysActiveCount"),
                preferences.daysActiveCount);
        preferences.daysActiveCountLastPosted = sharedPreferencesStore.getLong(
                keyForPreferenceName("daysActiveCountLastPosted"),
                preferences.daysActiveCountLastPosted);
        preferences.daysActiveUpdateDate = sharedPreferencesStore.getLong(
                keyForPreferenceName("daysActiveUpdateDate"),
                preferences.daysActiveUpdateDate);
        preferences.lastMmcPostTime = sharedPreferencesStore.getLong(
                keyForPreferenceName("lastMmcPostTime"),
                preferences.lastMmcPostTime);

        return preferences;
    }

    @Override
    public void save(AgentPreferences preferences) {
        sharedPreferencesStore.putString(
                keyForPreferenceName("managementConsoleAgentGuid"), preferences.agentGuid);
        sharedPreferencesStore.putString(
                keyForPreferenceName("managementConsoleOwnerGuid"), preferences.ownerGuid);
        sharedPreferencesStore.putString(
                keyForPreferenceName("managementConsoleBaseGuid"), preferences.baseGuid);
        sharedPreferencesStore.putLong(
                keyForPreferenceName("agentOid"),
                preferences.agentOid);
        sharedPreferencesStore.putLong(
                keyForPreferenceName("daysActiveCount"),
                preferences.daysActiveCount);
        sharedPreferencesStore.putLong(
                keyForPreferenceName("daysActiveCountLastPosted"),
                preferences.daysActiveCountLastPosted);
        sharedPreferencesStore.putLong(
                keyForPreferenceName("daysActiveUpdateDate"),
                preferences.daysActiveUpdateDate);
        sharedPreferencesStore.putLong(
                keyForPreferenceName("lastMmcPostTime"),
                preferences.lastMmcPostTime);
    }

    /**
     * The given store is used as is; nothing is read or written until load or save is called.
     */
    public PreferencesStore(PrefStore preferencesStore) {
        this.sharedPreferencesStore = preferencesStore;
    }
}

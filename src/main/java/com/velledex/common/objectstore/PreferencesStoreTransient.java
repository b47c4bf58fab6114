/*
 * Keeps preferences in memory only, cloning on both save and load so the held object is separate
 * from the callers' objects. One init overload must run first, since load clones the field and it
 * is null before that.
 */
package com.velledex.common.objectstore;

import com.velledex.common.config.GlobalConfig;

import app.cache.key.AgentPreferences;

import java.io.IOException;

public class PreferencesStoreTransient implements PreferencesStoreAPI {
    private AgentPreferences preferences;

    @Override
    public void save(AgentPreferences preferences) throws IOException {
        this.preferences = (AgentPreferences) preferences.clone();
    }

    @Override
    public AgentPreferences load() throws IOException {
        return (AgentPreferences) preferences.clone();
    }

    public void init() {
        preferences = new AgentPreferences(null);
    }

    public void init(GlobalConfig config) {
        preferences = new AgentPreferences(config);
    }
}

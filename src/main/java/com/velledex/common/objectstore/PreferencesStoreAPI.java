/*
 * Persists one AgentPreferences object; save and load may fail with IOException.
 */
package com.velledex.common.objectstore;

import app.cache.key.AgentPreferences;

import java.io.IOException;

public interface PreferencesStoreAPI {
    void save(AgentPreferences preferences) throws IOException;

    AgentPreferences load() throws IOException;
}

package app.cache2;

import app.cache.key.AgentPreferences;

/**
 * Hands out the current agent preferences.
 */
public interface Loader {
    AgentPreferences get();
}

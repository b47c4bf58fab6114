package app.di;

import app.prefs.PrefStore;

/**
 * The cache engine's settings: the app's preference store seen as the engine's settings.
 */
public interface CacheEngineSettings extends PrefStore {
}

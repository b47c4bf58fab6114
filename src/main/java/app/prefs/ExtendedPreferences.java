package app.prefs;

/**
 * App preferences: more.
 */
public interface ExtendedPreferences extends PrefStore {}

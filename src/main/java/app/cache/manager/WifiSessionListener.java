package app.cache.manager;

/**
 * Marker interface without members.
 */
public interface WifiSessionListener {
}

package app.cache.manager;

/**
 * Marker for the injectable connection policy.
 */
public interface ConnectionPolicy {
}

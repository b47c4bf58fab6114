package app.cache.forwarding;

/**
 * Marker type
 */
public interface Marker {
}

/*
 * Marker interface with no members, declared in the cache package.
 */
package app.cache;

public interface CacheObserver {
}

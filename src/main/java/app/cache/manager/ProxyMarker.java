/*
 * An empty marker interface; implementing it adds no methods to a class.
 */
package app.cache.manager;

public interface ProxyMarker {}

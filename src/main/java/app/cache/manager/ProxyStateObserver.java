/*
 * Declares no methods and serves only as a type that classes can implement.
 */
package app.cache.manager;

public interface ProxyStateObserver {

}

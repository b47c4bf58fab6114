package app.cache.manager;

/**
 * Finds services announced on the local network.
 */
public interface ServiceDiscovery {
}

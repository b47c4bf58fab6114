package app.cache.forwarding;

/**
 * Marks the manager of data-compression-proxy forwarding (the request router) as it is handed to
 * the request handlers; it carries no members.
 */
public interface Tag2 {
}

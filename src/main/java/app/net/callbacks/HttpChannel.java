package app.net.callbacks;

/**
 * A HttpChannel is a connection to an HTTP server that can be used to transmit
 * Requests.
 *
 */
public interface HttpChannel { }

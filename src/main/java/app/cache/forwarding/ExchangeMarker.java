package app.cache.forwarding;

/**
 * Marker interface.
 */
public interface ExchangeMarker {

}

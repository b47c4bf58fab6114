package app.dns2;

/**
 * Marker type; setErrorState casts it to DnsHandlerListener.
 */
public interface HandlerListener {
}

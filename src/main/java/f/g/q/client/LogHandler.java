/*
 * Marker interface with no methods; LoggerFactory2 passes one shared anonymous instance of it to
 * every logger.
 */
package f.g.q.client;

public interface LogHandler {
}

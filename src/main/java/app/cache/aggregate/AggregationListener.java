/*
 * Empty marker interface; the aggregator casts its listener to ConnectivityReporter.
 */
package app.cache.aggregate;

public interface AggregationListener {
}

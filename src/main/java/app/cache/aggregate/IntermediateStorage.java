/*
 * Empty marker interface that declares no methods and holds no state.
 */
package app.cache.aggregate;

public interface IntermediateStorage {
}

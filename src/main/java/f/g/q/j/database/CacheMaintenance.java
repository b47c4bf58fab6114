/*
 * Declares no methods; it only places cache maintenance under DbOperations.
 */
package f.g.q.j.database;

public interface CacheMaintenance extends DbOperations {
}

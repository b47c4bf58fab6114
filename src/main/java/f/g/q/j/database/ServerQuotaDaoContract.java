/*
 * Marker over DbOperations, implemented by ServerQuotaDao; it declares nothing more.
 */
package f.g.q.j.database;

public interface ServerQuotaDaoContract extends DbOperations {
}

/*
 * Marker over DbOperations; ServerQuotaStore adds its quota accessors on top of it.
 */
package f.g.q.j.database;

public interface QuotaStore extends DbOperations {
}

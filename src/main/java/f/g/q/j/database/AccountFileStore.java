/*
 * Marker interface tying account file storage to DbOperations; it declares no methods of its own.
 */
package f.g.q.j.database;

public interface AccountFileStore extends DbOperations {
}

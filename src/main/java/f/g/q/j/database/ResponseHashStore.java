/*
 * Marker over DbOperations, implemented by ResponseHashDao; it adds no methods.
 */
package f.g.q.j.database;

public interface ResponseHashStore extends DbOperations {
}

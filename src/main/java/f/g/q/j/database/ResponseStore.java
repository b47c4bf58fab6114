/*
 * Empty extension of DbOperations with no methods of its own.
 */
package f.g.q.j.database;

public interface ResponseStore extends DbOperations {
}

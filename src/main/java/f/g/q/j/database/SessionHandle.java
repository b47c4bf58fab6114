/*
 * A DbOperations view handed out by SessionProvider.getSession; it adds no methods.
 */
package f.g.q.j.database;

public interface SessionHandle extends DbOperations {
}

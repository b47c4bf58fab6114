/*
 * Supplies the SessionHandle through which database operations are performed.
 */
package f.g.q.j.database;

public interface SessionProvider {
  SessionHandle getSession();
}

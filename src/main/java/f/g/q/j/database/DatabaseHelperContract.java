/*
 * Empty marker type; DatabaseOpenHelper implements it.
 */
package f.g.q.j.database;

public interface DatabaseHelperContract {
}

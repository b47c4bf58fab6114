package f.g.q.j.database;

/**
 * A DAO handed around by its shared operations only; callers cast to the concrete DAO for more.
 */
public interface CombinedDb extends DbOperations {
}

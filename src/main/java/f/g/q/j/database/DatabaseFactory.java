package f.g.q.j.database;

/**
 * Opens the cache usage store (the per-account lists of cached files).
 */
public interface DatabaseFactory {
    /**
     * The bookkeeping casts the result to AccountSortedFileDao, so the returned store has to be
     * one.
     */
    Database openDatabase();
}

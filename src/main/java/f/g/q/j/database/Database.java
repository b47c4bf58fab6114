package f.g.q.j.database;

/**
 * The cache usage store that the cache usage bookkeeping opens through DatabaseFactory: the
 * per-account lists of cached files (AccountSortedFileDao), which it reaches by casting.
 */
public interface Database extends AccountFileStore {
}

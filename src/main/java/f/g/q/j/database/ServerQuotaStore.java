package f.g.q.j.database;

/**
 * A quota store specialised for server-side quota, with no extra members.
 */
public interface ServerQuotaStore extends QuotaStore {
}

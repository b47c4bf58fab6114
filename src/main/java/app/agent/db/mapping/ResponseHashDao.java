/*
 * Records response hashes per account, along with the domain and referrer each hash was seen for.
 * storeResponse runs two DatabaseCommands on the connection in order. First, ResponseHashInsert
 * finds or creates the response_hash row and leaves its id in a ValueHolder; that id is then
 * passed to ResponseHashInsertTask for the request row. Hashes are trimmed and lowercased before
 * they are matched or stored, so the same hash with different case or surrounding spaces maps to
 * one row.
 */
package app.agent.db.mapping;

import app.logging.LoggerProvider;
import f.g.q.j.database.ResponseHashStore;
import app.db.jdbc.ConnectionProvider;
import app.db.jdbc.RowMapper;
import app.db.jdbc.RowReader;
import app.cache.stats2.RepeatResponseStats;
import app.agent.util.holder.ValueHolder;

import java.sql.SQLException;
import java.util.Locale;

import org.slf4j.Logger;

public class ResponseHashDao extends AbstractSqlDao implements ResponseHashStore {
	public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(ResponseHashDao.class.getName());

	public ResponseHashDao(ConnectionProvider connection) {
		super(connection);
	}

	/**
	 * For example, " AbC12\n" becomes "abc12". Locale.US keeps the lowercasing independent of the
	 * device locale, and a null hash throws NullPointerException.
	 */
	public static String normalizeHash(ResponseHashDao dao, String hash) {
		return hash.trim().toLowerCase(Locale.US);
	}

	public void storeResponse(int accountUid, String domain, String referrer, String responseHash,
                                         long responseSize) throws SQLException {
        ValueHolder<Long> result = new ValueHolder<>();
        ResponseHashInsert insert = new ResponseHashInsert(this, result, accountUid, responseHash, responseSize);
        this.connection.execute(insert);
        // The holder is read only after the first execute call has run, because that command is
        // what fills it.
        Long hashId = result.value;
        ResponseHashInsertTask requestInsert = new ResponseHashInsertTask(this, domain, referrer, hashId);
        this.connection.execute(requestInsert);
	}

    /**
     * Removes only the request rows for the domain, while the response_hash rows they point to
     * stay. The count is logged at info level.
     */
    public void deleteByDomain(final String domain) throws SQLException {
        int rows = this.connection.delete("response_hash_request", "domain = ?", new String[]{domain});
        LOG.info("Deleted " + rows + " rows from response_hash_request");
    }

    /**
     * Copies account_uid, total_count and total_bytes from an aggregate row into
     * RepeatResponseStats, so the query must alias its columns with exactly these names.
     */
    public static class AccountTotalsMapper implements RowMapper<RepeatResponseStats> {
        @Override
        public RepeatResponseStats mapRow(RowReader reader) throws SQLException {
            RepeatResponseStats totals = new RepeatResponseStats();
            totals.accountUid = reader.getIntByName("account_uid");
            totals.repeatResponseTotalCount = reader.getLongByName("total_count");
            totals.repeatResponseTotalBytes = reader.getLongByName("total_bytes");
            return totals;
        }
    }

    /**
     * Reads the _id column, which ResponseHashInsert selects when looking up an existing hash.
     */
    public static class IdMapper implements RowMapper<Long> {
        @Override
        public Long mapRow(RowReader reader) throws SQLException {
            return reader.getLongByName("_id");
        }
    }

}

/*
 * Keeps per-domain, per-resource request counters in the resource_statistic table, using the
 * inherited connection. Rows are identified by the pair of domain and resource_name:
 * findByDomainAndResource reads one, update overwrites its counters, insert adds one, and
 * deleteByDomain or deleteAll remove rows. findRepeatedDomains joins with domain_statistic to
 * total the incoming bytes of resources requested more than once. The nested mappers turn result
 * rows into TransferRecord and LabelledCount objects.
 */
package app.agent.db.mapping;

import app.sql.SqlQueryBuilder;
import f.g.q.j.database.AccountFileStore;
import app.db.jdbc.ConnectionProvider;
import app.db.jdbc.RowMapper;
import app.db.jdbc.RowReader;
import app.db.jdbc.RowValues;
import app.cache.stats2.LabelledCount;
import app.cache.stats2.TransferRecord;
import app.logging.LoggerProvider;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;

/**
 * This class is the DAO Object for the resource_statistic table.
 *
 */
public class ResourceStatisticSqlDao extends AbstractSqlDao implements
        AccountFileStore {
    public static final Logger logger =
            LoggerProvider.INSTANCE.loggerFactory.getLogger(ResourceStatisticSqlDao.class.getName());

    /**
     * The list of columns.
     */
    public static final String[] columns = new String[]{
            "_id",
            "domain",
            "resource_name",
            "requests",
            "bytes_in",
            "bytes_out",
            "last_request_date"};

    /**
     * Construct a new DAO.
     *
     * @param size A connection source.
     */
    public ResourceStatisticSqlDao(final ConnectionProvider size) {
        super(size);
    }


    /**
     * Finds the row in the database where the domain and resource match.
     *
     * @param domain   The name of the domain to query.
     * @param resource The name of the resource used for identification.
     * @return The matching record.
     * @throws SQLException Any errors that occur during execution.
     */
    public TransferRecord findByDomainAndResource(String domain, String resource)
            throws SQLException {

        // The where clause has two placeholders, filled with domain and then resource in the
        // argument array below.
        final String sccb = SqlQueryBuilder.buildSelect(
                "resource_statistic",
                columns, "domain=? and resource_name=?",
                null, null, null, null);
        // queryFirst maps only the first matching row with ResourceStatisticMapper, and the result
        // is cast to TransferRecord.
        return (TransferRecord) connection.queryFirst(sccb, new String[]{domain, resource}, new ResourceStatisticMapper(), false);
    }

    /**
     * Overwrites the counters rather than adding to them, so callers must pass the new totals.
     * domain and resource_name appear only in the where clause and never change. The result of
     * connection.update is returned as is.
     */
    public int update(String domain, String resource, int requests, long bytesIn
            , long bytesOut, long lastDate) throws SQLException {
        final RowValues values = new RowValues();
        values.types.put("requests", Integer.class);
        values.values.put("requests", requests);
        values.types.put("bytes_in", Long.class);
        values.values.put("bytes_in", bytesIn);
        values.types.put("bytes_out", Long.class);
        values.values.put("bytes_out", bytesOut);
        values.types.put("last_request_date", Long.class);
        values.values.put("last_request_date", lastDate);

        return connection.update("resource_statistic",
                values, "domain=? and resource_name=?", new String[]{domain, resource});
    }

    /**
     * Passing a null where clause removes every row; the delete count is only logged.
     */
    public void deleteAll() throws SQLException {
        int result = connection.delete("resource_statistic", null, null);
        logger.info("Deleted " + result + " rows from " + "resource_statistic");
    }


    public void insert(final String domain, final String resourceName,
                       final int requests, final long bytesIn,
                       final long bytesOut, final long lastRequest)
            throws SQLException {
        // _id is not set here, so its value is left to the database.
        final RowValues values = new RowValues();
        values.types.put("domain", String.class);
        values.values.put("domain", domain);
        values.types.put("resource_name", String.class);
        values.values.put("resource_name", resourceName);
        values.types.put("requests", Integer.class);
        values.values.put("requests", requests);
        values.types.put("bytes_in", Long.class);
        values.values.put("bytes_in", bytesIn);
        values.types.put("bytes_out", Long.class);
        values.values.put("bytes_out", bytesOut);
        values.types.put("last_request_date", Long.class);
        values.values.put("last_request_date", lastRequest);

        connection.insert("resource_statistic", values);
    }

    public List<LabelledCount> findRepeatedDomains(int minRequestsCachable, long minRepeatBytes) throws SQLException {
        // Both thresholds are formatted in with %d, which turns them into plain integer literals.
        // A domain qualifies when its requests_cachable in domain_statistic is greater than
        // minRequestsCachable. Only its resources with more than one request count, and their
        // bytes_in must total more than minRepeatBytes. For example, with minRepeatBytes 1000 a
        // domain totalling 1500 is returned, but one totalling exactly 1000 is not.
        final String sql = String.format("select domain, sum(bytes_in) as repeat_bytes from (     select         rs.domain,         rs.resource_name,         rs.bytes_in,         rs.requests     from         resource_statistic rs join         (             select distinct domain from domain_statistic where requests_cachable > %d         ) d on rs.domain = d.domain     where         requests > 1 ) group by domain having sum(bytes_in) > %d;",
                minRequestsCachable, minRepeatBytes);

        // The query has no placeholders, so no argument array is passed.
        return connection.queryList(sql, null, new RepeatBytesMapper(), false);
    }

    public void deleteByDomain(String domain) throws SQLException {
        final String where = "domain = ?";
        int result = connection.delete("resource_statistic", where, new String[]{domain});
        logger.info("Deleted " + result + " rows from " + "resource_statistic");
    }

    /**
     * Maps rows retrieved into the specific object type.
     */
    public static class ResourceStatisticMapper implements RowMapper {

        @Override
        public Object mapRow(RowReader reader)
                throws SQLException {
            final TransferRecord result = new TransferRecord();
            reader.getLongByName("_id");
            result.url = reader.getStringByName("domain");
            result.method = reader.getStringByName("resource_name");
            result.status = reader.getIntByName("requests");
            result.bytesSent = reader.getLongByName("bytes_in");
            result.bytesReceived = reader.getLongByName("bytes_out");
            result.durationMillis = reader.getLongByName("last_request_date");

            return result;
        }
    }

    /**
     * Reads the repeat_bytes alias produced by findRepeatedDomains and stores it as the count for
     * the domain label.
     */
    public static class RepeatBytesMapper implements RowMapper {
        @Override
        public Object mapRow(RowReader reader) throws SQLException {
            final LabelledCount result = new LabelledCount();
            result.label = reader.getStringByName("domain");
            long bytes = reader.getLongByName("repeat_bytes");
            result.count = bytes;
            return result;
        }
    }

    /**
     * Fills only url and bytesSent, from domain and bytes_in; every other TransferRecord field
     * keeps its default.
     */
    public static class ResourceBytesMapper implements RowMapper {
        @Override
        public Object mapRow(RowReader reader) throws SQLException {
            TransferRecord out = new TransferRecord();
            out.url = reader.getStringByName("domain");
            out.bytesSent = reader.getLongByName("bytes_in");
            return out;
        }
    }
}

package app.cache.aggregate;

import java.sql.SQLException;
import java.util.List;

import app.cache.stats2.TimestampedId;
import f.g.q.j.database.DatabaseCommand;
import f.g.q.j.database.ReadWriteDb;

/**
 * Deletes the daily cached-bytes rows older than the aggregation cut-off; the ids come from
 * findIdsInRange (TimestampedId carries the row id).
 */
public class CachedBytesRolloffTask implements DatabaseCommand {
    public final DataUsageAggregator aggregator;
    public final List<TimestampedId> ids;

    public CachedBytesRolloffTask(DataUsageAggregator aggregator, List<TimestampedId> ids) {
        this.aggregator = aggregator;
        this.ids = ids;
    }

    @Override
    public void execute() throws SQLException {
        // A null list means there is nothing to roll off.
        if (ids == null) {
            return;
        }
        ReadWriteDb dataSource = aggregator.dailyBytesDataSource;
        for (TimestampedId id : ids) {
            // Runs one statement per row, each looked up by the id's timestamp field, on the
            // aggregator's daily-bytes source.
            dataSource.execSql(dataSource.getStringById(id.timestamp));
        }
        DataUsageAggregator.LOG.debug("Rolled off {} daily cached-bytes rows", ids.size());
    }
}

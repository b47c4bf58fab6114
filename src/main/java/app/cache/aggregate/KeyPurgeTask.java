/*
 * Database command that, for each timestamped id in its list, fetches a SQL script from the
 * daily-bytes DAO using that id's timestamp and runs it on the DAO's connection.
 */
package app.cache.aggregate;

import f.g.q.j.database.DatabaseCommand;
import app.agent.db.mapping.DomainStatisticSqlDao;
import app.cache.stats2.TimestampedId;

import java.sql.SQLException;
import java.util.List;

public class KeyPurgeTask implements DatabaseCommand {
    public final DataUsageAggregator store;
    public final List keys;

    public KeyPurgeTask(DataUsageAggregator dataUsageAggregator, List list) {
        this.store = dataUsageAggregator;
        this.keys = list;
    }

    @Override
    public void execute() throws SQLException {
        // An empty list runs nothing; an SQLException ends the loop, leaving later keys
        // unprocessed.
        for (TimestampedId timestampedId : (List<TimestampedId>) this.keys) {
            String sql = ((DomainStatisticSqlDao) this.store.dailyBytesDataSource).getStringById(timestampedId.timestamp);
            ((DomainStatisticSqlDao) this.store.dailyBytesDataSource).connection.executeScript(sql);
        }
    }
}

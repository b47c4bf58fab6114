package app.cache.aggregate;

import java.sql.SQLException;
import java.util.List;

import app.cache.stats2.ConnectionStatsView;
import f.g.q.j.database.AccountFileDao;
import f.g.q.j.database.DatabaseCommand;

/**
 * Deletes the statistic rows older than the aggregation cut-off (the rows the aggregator read),
 * inside the transaction the data source runs it in.
 */
public class StatisticRolloffTask implements DatabaseCommand {
    public final DataUsageAggregator aggregator;
    public final List<ConnectionStatsView> rows;
    public final AccountFileDao dataSource;

    public StatisticRolloffTask(DataUsageAggregator aggregator, List<ConnectionStatsView> rows, AccountFileDao dataSource) {
        this.aggregator = aggregator;
        this.rows = rows;
        this.dataSource = dataSource;
    }

    @Override
    public void execute() throws SQLException {
        // A null list means there is nothing to roll off.
        if (rows == null) {
            return;
        }
        for (ConnectionStatsView row : rows) {
            // Runs one statement per row, looked up by the row id, on the data source this task
            // was given rather than on the aggregator's.
            dataSource.execSql(dataSource.getStringById(row.getId()));
        }
        DataUsageAggregator.LOG.debug("Rolled off {} statistic rows", rows.size());
    }
}

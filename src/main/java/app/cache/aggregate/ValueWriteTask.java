/*
 * Database command that looks up a SQL string for each ConnectionStatsView id and executes it
 * through the given AccountFileDao, in list order.
 */
package app.cache.aggregate;

import f.g.q.j.database.AccountFileDao;
import f.g.q.j.database.DatabaseCommand;
import app.cache.stats2.ConnectionStatsView;

import java.sql.SQLException;
import java.util.List;

public class ValueWriteTask implements DatabaseCommand {
    public final List keys;
    public final AccountFileDao writer;

    public ValueWriteTask(DataUsageAggregator dataUsageAggregator, List list, AccountFileDao accountFileDao) {
        this.keys = list;
        this.writer = accountFileDao;
    }

    @Override
    public void execute() throws SQLException {
        // The first SQLException stops the loop: statements before it have already been executed,
        // and those after it are skipped.
        for (ConnectionStatsView connectionStatsView : (List<ConnectionStatsView>) this.keys) {
            this.writer.execSql(this.writer.getStringById(connectionStatsView.getId()));
        }
    }
}

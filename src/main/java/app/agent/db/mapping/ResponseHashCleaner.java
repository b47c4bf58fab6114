/*
 * A DatabaseCommand that empties both response hash tables, deleting response_hash_request before
 * response_hash. Because the where clause and arguments are null, every row is deleted. Each row
 * count is logged through ResponseHashDao's logger.
 */
package app.agent.db.mapping;

import f.g.q.j.database.DatabaseCommand;

import java.sql.SQLException;

import org.slf4j.Logger;

public class ResponseHashCleaner implements DatabaseCommand {
    public final ResponseHashDao dao;

    public ResponseHashCleaner(ResponseHashDao dao) {
        this.dao = dao;
    }

    @Override
    public void execute() throws SQLException {
        int rows = this.dao.connection.delete("response_hash_request", null, null);
        Logger log = ResponseHashDao.LOG;
        log.info("Deleted " + rows + " rows from response_hash_request");
        rows = this.dao.connection.delete("response_hash", null, null);
        log.info("Deleted " + rows + " rows from response_hash");
    }
}

package app.agent.db.mapping;

import f.g.q.j.database.DatabaseCommand;
import app.db.jdbc.RowValues;

import java.sql.SQLException;

/**
 * Stores one request row that points at the response hash row of the given id.
 */
public class ResponseHashInsertTask implements DatabaseCommand {
    public final ResponseHashDao dao;
    public final String domain;
    public final String referrer;
    public final Long hashId;

    public ResponseHashInsertTask(ResponseHashDao dao, String domain, String referrer, Long hashId) {
        this.dao = dao;
        this.domain = domain;
        this.referrer = referrer;
        this.hashId = hashId;
    }

    @Override
    public void execute() throws SQLException {
        RowValues values = new RowValues();
        values.put("request_url", domain);
        values.put("request_headers", referrer);
        values.put("hash_id", hashId);
        // The column names differ from the field names: domain goes to request_url and referrer to
        // request_headers. The insert goes through the DAO's connection, and its result is
        // ignored.
        dao.connection.insert("response_hash_request", values);
    }
}

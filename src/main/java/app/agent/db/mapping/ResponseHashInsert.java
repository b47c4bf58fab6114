/*
 * A DatabaseCommand that finds or creates the response_hash row for an account, normalized hash
 * and size, then writes that row's id into the shared ValueHolder for the caller to read after
 * execute. The lookup matches all three columns, so the same hash with a different size gets its
 * own row. A row is inserted only when the lookup yields null, and the insert's return value
 * becomes the result.
 */
package app.agent.db.mapping;

import app.sql.SqlQueryBuilder;
import f.g.q.j.database.DatabaseCommand;
import app.db.jdbc.RowValues;
import app.agent.util.holder.ValueHolder;

import java.sql.SQLException;

public class ResponseHashInsert implements DatabaseCommand {
    public final ResponseHashDao dao;
    /**
     * Output slot written by execute with either the found id or the inserted id.
     */
    public final ValueHolder<Long> result;
    public final int accountUid;
    public final String responseHash;
    public final long responseSize;

    public ResponseHashInsert(ResponseHashDao dao, ValueHolder<Long> result, int accountUid, String responseHash, long responseSize) {
        this.dao = dao;
        this.result = result;
        this.accountUid = accountUid;
        this.responseHash = responseHash;
        this.responseSize = responseSize;
    }

    @Override
    public void execute() throws SQLException {
        this.result.value = this.dao.connection.queryFirst(SqlQueryBuilder.buildSelect("response_hash", new String[]{"_id"}, "account_uid=? AND response_hash=? AND response_size=?", null, null, null, null), new String[]{Integer.toString(this.accountUid), ResponseHashDao.normalizeHash(this.dao, this.responseHash), Long.toString(this.responseSize)}, new ResponseHashDao.IdMapper(), false);
        if (this.result.value == null) {
            RowValues values = new RowValues();
            values.types.put("account_uid", Integer.class);
            values.values.put("account_uid", this.accountUid);
            values.types.put("response_hash", String.class);
            // Uses the same normalization as the lookup above, so a later call with the same hash
            // in different case finds this row.
            values.values.put("response_hash", ResponseHashDao.normalizeHash(this.dao, this.responseHash));
            values.types.put("response_size", Long.class);
            values.values.put("response_size", this.responseSize);
            this.result.value = this.dao.connection.insert("response_hash", values);
        }
    }

}

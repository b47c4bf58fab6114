/*
 * Keeps a per-account list of cached files (lookup key, size, timestamp) in the
 * account_sorted_file_list table, plus two rows of the settings table, through the connection
 * inherited from AbstractSqlDao. Files can be listed oldest first, counted, looked up, upserted,
 * and deleted by key or by account. Every file query filters on acct_uid, so rows of different
 * accounts never mix. upsertFile tries an update first and inserts only when the update touched no
 * rows, and updateFile hands most of its work to upsertFile. The settings writes follow the same
 * update-then-insert pattern for the current account, but the consistency check time is only ever
 * updated.
 */
package app.agent.db.mapping;

import app.sql.SqlQueryBuilder;
import app.cache.model.CacheFileKey;
import app.logging.LoggerProvider;
import f.g.q.j.database.Database;
import app.db.jdbc.ConnectionProvider;
import app.db.jdbc.RowHandler;
import app.db.jdbc.RowMapper;
import app.db.jdbc.RowReader;
import app.db.jdbc.RowValues;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;

public class AccountSortedFileDao extends AbstractSqlDao implements Database {
	public static final Logger LOG;

    static {
        LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(AccountSortedFileDao.class.getName());
    }

public AccountSortedFileDao(ConnectionProvider provider) {
        super(provider);

	}

    /**
     * Sends the account's rows to the handler ordered by file_timestamp ascending, so the oldest
     * file comes first. A limit of 0 passes a null limit string, so the select has no row cap,
     * while a limit of 20 passes "20". A negative limit throws before any query runs.
     */
    public void listFiles(int accountUid, RowHandler handler, int limit)
            throws SQLException {
        if(limit < 0) {
            throw new IllegalArgumentException("Invalid limit, must be >0 or 0 (no limit)");
        }

        this.connection.select("account_sorted_file_list", new String[]{"id", "acct_uid", "lookup_key", "file_size",
                "file_timestamp"}, "acct_uid = ?", new String[]{String.valueOf(accountUid)}, null, null, "file_timestamp " +
                "asc", limit == 0 ? null : Integer.toString(limit), handler, false);
    }

	/**
	 * count(*) always yields exactly one row, so queryFirst has a row to map even for an account
	 * with no files, giving 0. The alias "rows" is what the mapper reads back by name.
	 */
	public int countFiles(int accountUid) throws SQLException {
        return this.connection.queryFirst(SqlQueryBuilder.buildSelect("account_sorted_file_list", new String[]{"count(*) as rows"}, "acct_uid = ?", null, null, null, null), new String[]{String.valueOf(accountUid)}, new RowMapper<Integer>() {
            @Override
            public Integer mapRow(RowReader reader) throws SQLException {
                return reader.getIntByName("rows");
            }
        }, false).intValue();
	}

    /**
     * Deletes the account's rows whose lookup_key matches any of the given keys, in one statement
     * with one placeholder per key joined by "or". The deleted count is then compared with the
     * number of keys. Duplicate keys, or keys with no stored row, make the counts differ; for
     * example, keys [a, a] delete one row and give a warning of 1 out of 2.
     */
    public void deleteByLookupKeys(int accountUid, List<String> lookupKeys) throws SQLException {
        // The where clause always ends with "and (", so it needs at least one key to be valid SQL.
        StringBuilder where = new StringBuilder().append("acct_uid").append(" = ? and (");
        StringBuilder keys = new StringBuilder();
        // each lookup key is bound as an argument after the account uid
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(accountUid));
        Iterator<String> iterator = lookupKeys.iterator();
        while(iterator.hasNext()) {
            // Every term gets a trailing " or " so the loop needs no first-item check; the surplus
            // on the last term is trimmed after the loop.
            keys.append("lookup_key").append("=?").append(" or ");
            args.add(iterator.next());
        }

        if(lookupKeys.size() > 0) {
            // Cuts "or " from the last term; the remaining space is harmless. For keys a and b
            // this gives "acct_uid = ? and (lookup_key=? or lookup_key=? )".
            keys.delete(keys.length() - 3, keys.length());
        }

        String table = "account_sorted_file_list";
        // Appends the closing parenthesis that matches the "(" opened in where.
        String whereClause = where.append(keys.toString()).append(")").toString();
        int deleted = this.connection.delete(table, whereClause, args.toArray(new String[0]));
        // A full match is logged only at debug level; any shortfall is logged as a warning
        // together with the where clause and the account uid.
        if (deleted == lookupKeys.size()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Deleted: " + deleted + " rows");
            }
        } else {
            LOG.warn(new StringBuilder().append("Deleted: ").append(deleted).append(" out of ").append(lookupKeys.size()).append(" " +
                    "").append(whereClause).append(" ").append(accountUid).toString());
        }
    }

	/**
	 * Stores the account uid as text in the settings row named current_account_analyze, and a null
	 * uid removes that row instead. A non-null value is written by update first, and a new row is
	 * inserted only when no row matched. Repeated calls therefore reuse the existing row instead
	 * of adding another.
	 */
	public void setCurrentAccount(Integer accountUid) throws SQLException {

		if (accountUid == null) {
			int rows = connection.delete("settings", "setting = ?", new String[]{"current_account_analyze"});
			if (LOG.isDebugEnabled()) {
				LOG.debug("Deleted " + rows + " rows");
			}
		} else {
			String valueValue = String.valueOf(accountUid);

			RowValues values = new RowValues();
			values.types.put("value", String.class);
			values.values.put("value", valueValue);
			int rows = connection.update("settings", values,
																	 "setting = ?", new String[]{"current_account_analyze"});
			if (rows == 0) {
				// A fresh RowValues is built because the insert must also set the setting column,
				// which the update left out.
				values = new RowValues();
				values.types.put("setting", String.class);
				values.values.put("setting", "current_account_analyze");
				values.types.put("value", String.class);
				values.values.put("value", valueValue);


				connection.insert("settings", values);
			}
		}

	}
	/**
	 * Writes the time as text into the last_consistency_check_time setting. Unlike
	 * setCurrentAccount, this method never inserts, so if that row is absent nothing is stored and
	 * only an error is logged.
	 */
	public void updateLastConsistencyCheck(long checkTime) throws SQLException {

			RowValues values = new RowValues();
			String value = String.valueOf(checkTime);
			values.types.put("value", String.class);
			values.values.put("value", value);
			int rows = connection.update("settings", values,
																	 "setting = ?", new String[]{"last_consistency_check_time"});
			if (rows == 0) {
				LOG.error("Missing setting last_consistency_check_time");
			} else {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Updated last_consistency_check_time with " + checkTime);
				}
			}

	}

    /**
     * Updates size and timestamp on the account's row with the record's key, and inserts a full
     * row if no row matched. Any Throwable from either step is logged and rethrown wrapped in
     * SQLException, so callers deal with one checked type. The method is final, so subclasses
     * cannot change this update-then-insert order.
     */
    public final void upsertFile(int accountUid, CacheFileKey record)
            throws SQLException {
        int updated;
        try {
            RowValues values = new RowValues();
            values.types.put("file_size", Long.class);
            values.values.put("file_size", record.size);
            values.types.put("file_timestamp", Long.class);
            values.values.put("file_timestamp", record.timestamp);
            updated = this.connection.update("account_sorted_file_list", values, "acct_uid = ? and lookup_key = ?", new
                    String[]{String.valueOf(accountUid), record.fileKey});
        }
        catch(Throwable e) {
            LOG.error("Database error", e);
            throw new SQLException(e);
        }

        // updated is 0 only when no row has this account and lookup key, which is the case that
        // needs an insert.
        if(updated == 0) {
            try {
                RowValues values = new RowValues();
                values.types.put("acct_uid", Integer.class);
                values.values.put("acct_uid", accountUid);
                values.types.put("lookup_key", String.class);
                values.values.put("lookup_key", record.fileKey);
                values.types.put("file_size", Long.class);
                values.values.put("file_size", record.size);
                values.types.put("file_timestamp", Long.class);
                values.values.put("file_timestamp", record.timestamp);
                // An insert result of -1 is turned into an SQLException. The catch below then logs
                // it and wraps it once more.
                if(this.connection.insert("account_sorted_file_list", values) == -1L) {
                    throw new SQLException("Unable to insert into account_sorted_file_list acctUid=" + accountUid
                            + " record=" + record);
                }

                if(LOG.isDebugEnabled()) {
                    LOG.debug("Inserted: " + record);
                }
            }
            catch(Throwable e) {
                LOG.error("Database error", e);
                throw new SQLException(e);
            }
        }
        else if(LOG.isDebugEnabled()) {
            LOG.debug("Updated: " + record);
        }
    }

    /**
     * With a null size, only the timestamp is updated and the stored size is kept. If no row
     * matched, a row is inserted through upsertFile with size 0; for example, key k with timestamp
     * 500 becomes (k, 0, 500). A non-null size goes straight to upsertFile, which overwrites both
     * size and timestamp.
     */
    public void updateFile(int accountUid, CacheFileKey record)
            throws SQLException {
        if(record.size == null) {
            int updated;
            try {
                RowValues values = new RowValues();
                values.types.put("file_timestamp", Long.class);
                values.values.put("file_timestamp", record.timestamp);
                updated = this.connection.update("account_sorted_file_list", values, "acct_uid = ? and lookup_key = ?", new String[]{String.valueOf(accountUid), record.fileKey});
                if(updated == 0) {
                    this.upsertFile(accountUid, new CacheFileKey(record.fileKey, 0L, record.timestamp));
                }
            }
            catch(Throwable e) {
                LOG.error("Database error", e);
                throw new SQLException(e);
            }

            // updated still holds the count from the first update, so this warning is logged even
            // after the size-0 row has been inserted above.
            if(updated == 0) {
                LOG.warn("No record exists to update: " + record);
            }
            else if(LOG.isDebugEnabled()) {
                LOG.debug("Record updated: " + record);
            }
        }
        else {
            this.upsertFile(accountUid, record);
        }
    }

    /**
     * Removes every file row of the account in a single statement, whatever the key.
     */
    public void deleteByAccount(int accountUid) throws SQLException {
        int deleted = this.connection.delete("account_sorted_file_list", "acct_uid=?", new String[]{String.valueOf(accountUid)})
        ;
        if(LOG.isDebugEnabled()) {
            LOG.debug("Rows deleted: " + deleted);
        }
    }

    /**
     * Returns the account's row for the lookup key as a CacheFileKey of key, size and timestamp,
     * with the key taken from the row as read back.
     */
    public CacheFileKey findFile(int accountUid, String lookupKey) throws SQLException {
        return this.connection.queryFirst(SqlQueryBuilder.buildSelect("account_sorted_file_list", new String[]{"lookup_key", "file_size", "file_timestamp"}, "acct_uid = ? and lookup_key = ?", null, null, null, null), new String[]{String.valueOf(accountUid), lookupKey}, new RowMapper<CacheFileKey>() {
            @Override
            public CacheFileKey mapRow(RowReader reader) throws SQLException {
                return new CacheFileKey(reader.getStringByName("lookup_key"), reader.getLongByName("file_size"), reader.getLongByName("file_timestamp"));
            }
        }, false);
    }
}

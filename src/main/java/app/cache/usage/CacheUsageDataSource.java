/*
 * Gives the cache-usage code one entry point to a settings table and a per-account file list, both
 * reached through a shared Database field that must be set before any call. If it is not set,
 * every method throws IllegalStateException. Each query or update first calls open, which flushes
 * the source, then runs one DAO or SQL call. It then calls closeSource in a finally block, so the
 * source is closed even when that call throws. The field is cast to AccountSortedFileDao for the
 * work and to AbstractSqlDao for flush and close, so it must be an instance of both.
 */
package app.cache.usage;

import f.g.q.j.database.Database;
import app.agent.db.mapping.AbstractSqlDao;
import app.agent.db.mapping.AccountSortedFileDao;
import app.agent.db.mapping.IntValueMapper;
import app.agent.db.mapping.SettingLongMapper;
import app.agent.db.mapping.TotalUsageMapper;
import app.cache.model.CacheFileKey;

import java.sql.SQLException;
import java.util.List;

public class CacheUsageDataSource {
    /**
     * Public and unset until configured from outside; every method here checks it for null before
     * using it.
     */
    public Database dataSource;

    public void save(int accountId, CacheFileKey cacheFile) throws SQLException {
        if (this.dataSource == null) {
            throw new IllegalStateException("CacheUsageDataSource not configured");
        }
        // closeSource sits in finally, so a failing updateFile still closes the source before the
        // SQLException propagates.
        try {
            open();
            ((AccountSortedFileDao) this.dataSource).updateFile(accountId, cacheFile);
        } finally {
            closeSource();
        }
    }

    public void reset() throws SQLException {
        if (this.dataSource == null) {
            throw new IllegalStateException("CacheUsageDataSource not configured");
        }
        try {
            open();
            ((AccountSortedFileDao) this.dataSource).setCurrentAccount(null);
        } finally {
            closeSource();
        }
    }

    /**
     * Called from each operation's finally block, so it runs once after every open, on success and
     * on failure alike.
     */
    public void closeSource() {
        Database source = this.dataSource;
        if (source == null) {
            throw new IllegalStateException("CacheUsageDataSource not configured");
        }
        ((AbstractSqlDao) source).close();
    }

    public Integer getAnalyzeSetting() throws SQLException {
        if (this.dataSource == null) {
            throw new IllegalStateException("CacheUsageDataSource not configured");
        }
        try {
            open();
            AccountSortedFileDao dao = (AccountSortedFileDao) this.dataSource;
            // Returns the boxed Integer produced by IntValueMapper for the current_account_analyze
            // setting, without unboxing it.
            return dao.connection.queryFirst("select value from settings where setting = ?", new String[]{"current_account_analyze"},
                    new IntValueMapper(dao), false);
        } finally {
            closeSource();
        }
    }

    public int getStatus(int accountUid) throws SQLException {
        if (this.dataSource == null) {
            throw new IllegalStateException("CacheUsageDataSource not configured");
        }
        try {
            open();
            // The DAO's file count for the account is what this method returns as its status.
            return ((AccountSortedFileDao) this.dataSource).countFiles(accountUid);
        } finally {
            closeSource();
        }
    }

    public long getLastConsistencyCheckTime() throws SQLException {
        if (this.dataSource == null) {
            throw new IllegalStateException("CacheUsageDataSource not configured");
        }
        try {
            open();
            AccountSortedFileDao dao = (AccountSortedFileDao) this.dataSource;
            // Reads last_consistency_check_time through SettingLongMapper and unboxes the result
            // to a primitive long.
            return dao.connection.queryFirst("select value from settings where setting = ?", new String[]{"last_consistency_check_time"},
                    new SettingLongMapper(dao), false).longValue();
        } finally {
            closeSource();
        }
    }

    public CacheFileKey getEntry(int acctUid, String lookupKey) throws SQLException {
        if (this.dataSource == null) {
            throw new IllegalStateException("CacheUsageDataSource not configured");
        }
        try {
            open();
            return ((AccountSortedFileDao) this.dataSource).findFile(acctUid, lookupKey);
        } finally {
            closeSource();
        }
    }

    public long getTotalUsage(int acctUid) throws SQLException {
        if (this.dataSource == null) {
            throw new IllegalStateException("CacheUsageDataSource not configured");
        }
        try {
            open();
            AccountSortedFileDao dao = (AccountSortedFileDao) this.dataSource;
            // Sums file_size over the account's rows, so files of 100 and 250 bytes give 350.
            // Grouping by acct_uid yields either one row for the account or none.
            Long totalBytes = dao.connection.queryFirst("select sum(file_size) as totalusage from account_sorted_file_list where acct_uid = ? group by acct_uid",
                    new String[]{String.valueOf(acctUid)}, new TotalUsageMapper(dao), false);
            // No rows for the account means no usage
            return totalBytes == null ? 0L : totalBytes.longValue();
        } finally {
            closeSource();
        }
    }

    /**
     * Only calls flush on the source cast to AbstractSqlDao; every operation calls it before
     * touching the DAO.
     */
    public void open() throws SQLException {
        Database source = this.dataSource;
        if (source == null) {
            throw new IllegalStateException("CacheUsageDataSource not configured");
        }
        ((AbstractSqlDao) source).flush();
    }

    public void removeFiles(int acctUid, List<String> lookupKeys) throws SQLException {
        if (this.dataSource == null) {
            throw new IllegalStateException("CacheUsageDataSource not configured");
        }
        // An empty list returns before open, so no flush, delete or close happens for it.
        if (lookupKeys.isEmpty()) {
            return;
        }
        try {
            open();
            ((AccountSortedFileDao) this.dataSource).deleteByLookupKeys(acctUid, lookupKeys);
        } finally {
            closeSource();
        }
    }

    /**
     * Passes checkTime to updateLastConsistencyCheck inside the usual open and closeSource
     * bracket.
     */
    public void purgeUntil(long checkTime) throws SQLException {
        if (this.dataSource == null) {
            throw new IllegalStateException("CacheUsageDataSource not configured");
        }
        try {
            open();
            ((AccountSortedFileDao) this.dataSource).updateLastConsistencyCheck(checkTime);
        } finally {
            closeSource();
        }
    }
}

/*
 * Defines account_sorted_file_list, holding rows of account uid, lookup key, file size and file
 * timestamp. getIndexes returns three indexes, each starting with acct_uid.
 */
package db.tables.sync;

import app.db.schema.Column;
import app.db.schema.Column.ColumnType;
import app.db.schema.TableSchema;

public class AccountSortedFileListTable extends TableSchema {

  public static final String TABLE_NAME = "account_sorted_file_list";
  /**
   * The key column is named id, not _id as in the app.stats.schema tables.
   */
  public static final String ID = "id";
  public static final String ACCT_UID = "acct_uid";
  public static final String LOOKUP_KEY = "lookup_key";
  public static final String FILE_SIZE = "file_size";
  public static final String FILE_TIMESTAMP = "file_timestamp";

  /**
   * The first index covers acct_uid alone. The other two pair it with file_timestamp or
   * lookup_key, so per-account queries ordered by timestamp or matched by key can each use an
   * index.
   */
  public static final String[] INDEXES = {
      "create index idx_account_sorted_file_list_acct_uid on account_sorted_file_list(acct_uid)",
      "create index idx_account_sorted_file_list_acct_uid_file_timestamp on account_sorted_file_list(acct_uid,file_timestamp)",
      "create index idx_account_sorted_file_list_acct_uid_lookup_key on account_sorted_file_list(acct_uid,lookup_key)"
  };

  public AccountSortedFileListTable() {
    super(TABLE_NAME, new Column[] {
        new Column(ID, ColumnType.INTEGER, "primary key autoincrement"),
        new Column(ACCT_UID, ColumnType.INTEGER, "not null"),
        new Column(LOOKUP_KEY, ColumnType.TEXT, "not null"),
        new Column(FILE_SIZE, ColumnType.INTEGER, "not null"),
        new Column(FILE_TIMESTAMP, ColumnType.INTEGER, "not null"),
    });
  }

  @Override
  public String[] getIndexes() {
    return INDEXES;
  }
}

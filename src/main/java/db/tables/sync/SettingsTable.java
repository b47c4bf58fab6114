/*
 * Defines a settings table of TEXT setting and value pairs, indexed on setting, and seeds it with
 * one row through getInitializations.
 */
package db.tables.sync;

import app.db.schema.Column;
import app.db.schema.Column.ColumnType;
import app.db.schema.TableSchema;

public class SettingsTable extends TableSchema {

  public static final String TABLE_NAME = "settings";
  public static final String ID = "id";
  public static final String SETTING = "setting";
  public static final String VALUE = "value";

  public static final String[] INDEXES = {
      "create index idx_settings_setting on settings(setting)"
  };

  /**
   * Stores 0 as the string '0' because value is TEXT not null, so readers must parse it into a
   * number themselves.
   */
  public static final String[] INITIALIZATIONS = {
      "insert into settings (setting,value) values ('last_consistency_check_time', '0')"
  };

  public SettingsTable() {
    super(TABLE_NAME, new Column[] {
        new Column(ID, ColumnType.INTEGER, "primary key autoincrement"),
        new Column(SETTING, ColumnType.TEXT, "not null"),
        new Column(VALUE, ColumnType.TEXT, "not null"),
    });
  }

  @Override
  public String[] getIndexes() {
    return INDEXES;
  }

  @Override
  public String[] getInitializations() {
    return INITIALIZATIONS;
  }
}

/*
 * Column that renders as a table-level foreign key constraint rather than as a column definition.
 */
package app.db.schema;

import app.util.FormatHelper;

public class ForeignKeyColumn extends Column {
	public final String referencedTable;
	public final String referencedColumn;

	public ForeignKeyColumn(String name, String referencedTable,
			String referencedColumn) {
		super(name, ColumnType.FOREIGN_KEY, null);

		this.referencedTable = referencedTable;
		this.referencedColumn = referencedColumn;
	}

	@Override
	public String toString() {
		// For name owner_id, table users and column id, the builder holds "foreign key(owner_id)
		// references users(" before FormatHelper.finish receives the referenced column and ")".
		return FormatHelper.finish(new StringBuilder().append(this.type.sqlName).append("(")
				.append(this.name).append(") references ").append(this.referencedTable)
				.append("("), this.referencedColumn, ")");
	}
}

/*
 * Holds a table name and its columns and builds the create table statement once in the
 * constructor; toString returns that stored text.
 */
package app.db.schema;

public class TableSchema {
	private final String tableName;
	private final Column[] columnDefinitions;
	private final String databaseCreationStatement;

	public TableSchema(String tableName, Column[] columnDefinitions) {
		this.tableName = tableName;
		this.columnDefinitions = columnDefinitions;

		StringBuilder builder = new StringBuilder("create table ");
		builder.append(tableName);
		builder.append("(");
		// Commas go between entries but not after the last, so "id integer " and "name text " give
		// "create table t(id integer ,name text );". Foreign keys in the array render inside the
		// parentheses as constraints.
		for (int i = 0; i < columnDefinitions.length; i++) {
			builder.append(columnDefinitions[i].toString());
			if (i != columnDefinitions.length - 1)
				builder.append(",");
		}
		builder.append(");");
		this.databaseCreationStatement = builder.toString();
	}

	public Column[] getColumnDefinitions() {
		return this.columnDefinitions;
	}

	public String getTableName() {
		return this.tableName;
	}

	@Override
	public String toString() {
		return this.databaseCreationStatement;
	}

	/**
	 * Returns null, not an empty array, so callers must check for null before iterating.
	 */
	public String[] getIndexes() {
		return null;
	}

	public String[] getInitializations() {
		return null;
	}
}

/*
 * Describes one table column and renders it as its piece of a create table statement.
 */
package app.db.schema;

public class Column {
	public final ColumnType type;
	public final String name;
	public final String extra;

	public Column(String name, ColumnType type, String extra) {
		if (name == null)
			throw new IllegalStateException("Invalid null value, name=" + name
					+ " type=" + type);
		this.name = name;
		this.type = type;
		this.extra = extra;
	}

	@Override
	public String toString() {
		// For name id, type INTEGER and extra "primary key" this gives "id integer primary key";
		// with a null extra it gives "id integer " with a trailing space.
		return this.name + " " + this.type.sqlName + " "
				+ (this.extra == null ? "" : this.extra);
	}

	public static enum ColumnType {
		INTEGER("integer"), TEXT("text"), REAL("real"), FOREIGN_KEY(
				"foreign key");

		public final String sqlName;

		private ColumnType(String sqlName) {
			this.sqlName = sqlName;
		}

	}

}

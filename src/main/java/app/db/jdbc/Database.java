/*
 * Abstracts the SQL work callers do against one database: raw scripts and commands, queries whose
 * rows are turned into objects by a RowMapper or passed to a RowHandler, and table-level insert,
 * update and delete driven by RowValues. Every operation reports failure as SQLException.
 */
package app.db.jdbc;

import f.g.q.j.database.DatabaseCommand;

import java.sql.SQLException;
import java.util.List;

public abstract interface Database {
	public abstract void executeScript(String script) throws SQLException;

	public abstract void flush() throws SQLException;

	public abstract void execute(DatabaseCommand databaseCommand)
			throws SQLException;

	public abstract void close() throws SQLException;

	public abstract <T> List<T> queryList(String sql,
			String[] params, RowMapper<T> rowMapper,
			boolean bool) throws SQLException;

	public abstract <T> T queryFirst(String sql,
			String[] params, RowMapper<T> rowMapper,
			boolean bool) throws SQLException;

	public abstract <T> T queryRequired(String sql,
			RowMapper<T> rowMapper) throws SQLException;

	public abstract int update(String table, RowValues values,
			String whereClause, String[] whereParams)
			throws SQLException;

	public abstract int delete(String table, String whereClause,
			String[] whereParams) throws SQLException;

	/**
	 * The arguments mirror the clauses of a SELECT statement, and rows go to a RowHandler whose
	 * handleRow also receives a Database.
	 */
	public abstract void select(String tableName,
			String[] columnTypes, String criteria,
			String[] params, String groupBy,
			String having, String order, String limit,
			RowHandler rowHandler, boolean bool)
			throws SQLException;

	public abstract long insert(String table, RowValues values)
			throws SQLException;
}

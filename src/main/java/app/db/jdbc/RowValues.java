/*
 * Collects column values for an insert or update and keeps the Java type each was given, so even a
 * null value carries a type. Both maps are LinkedHashMaps keyed by column name: iteration follows
 * first insertion, and putting a column again replaces its value and type in place.
 */
package app.db.jdbc;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class RowValues {
	public final Map<String, Class<?>> types = new LinkedHashMap<String, Class<?>>();
	public final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public RowValues putInteger(String columnName, Integer value) {
		this.types.put(columnName, Integer.class);
		this.values.put(columnName, value);
		return this;
	}

	public RowValues putString(String columnName, String value) {
		this.types.put(columnName, String.class);
		this.values.put(columnName, value);
		return this;
	}

	public RowValues put(String columnName, Object value) {
		// A null value has no class to ask, so it is recorded as Object.class; use the
		// three-argument put to give a null a specific type.
		return put(columnName, value, value == null ? Object.class : value.getClass());
	}

	public RowValues put(String columnName, Object value, Class<?> type) {
		this.types.put(columnName, type);
		this.values.put(columnName, value);
		return this;
	}

	/**
	 * Only the values map is wrapped read-only; the public types map can still be changed
	 * directly.
	 */
	public Map<String, Object> getValues() {
		return Collections.unmodifiableMap(this.values);
	}
}

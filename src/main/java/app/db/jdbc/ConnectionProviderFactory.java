/*
 * Builds a ConnectionProvider for a database URL together with a CacheSchema.
 */
package app.db.jdbc;

import app.agent.db.mapping.CacheSchema;

public abstract interface ConnectionProviderFactory {
	public abstract ConnectionProvider createFactory(String url,
			CacheSchema schema);
}

/*
 * Builds the SQL-backed account manager. The account schema definition and the directory go to the
 * injected ConnectionProviderFactory, one Database is taken from the resulting provider, and that
 * Database is wrapped in AccountManagerSql.
 */
package com.velledex.common.objectstore;

import app.account.store.AccountManager;
import app.agent.db.mapping.CacheSchema;
import app.db.jdbc.ConnectionProvider;
import app.db.jdbc.ConnectionProviderFactory;
import app.db.jdbc.Database;

import java.io.IOException;
import java.sql.SQLException;

public class AccountStoreFactorySql implements AccountStoreFactory {

    private final ConnectionProviderFactory factoryFactory;

    public AccountStoreFactorySql(final ConnectionProviderFactory factoryFactory) {
        this.factoryFactory = factoryFactory;
    }

    @Override
    public AccountManager create(String mobDir) throws IOException {
        final CacheSchema schema = new AccountManagerDatabaseDefinition();
        final ConnectionProvider pool = factoryFactory.createFactory(mobDir,schema);
        try {
            final Database pooledConnection = pool.get();
            return new AccountManagerSql(pooledConnection);
        } catch (SQLException e){
            throw new IOException(e);
        }
    }
}

/*
 * Builds a JDBC URL from the directory and the schema's database file name, then passes it with
 * the schema to ConnectionFactory.
 */
package com.velledex.common.objectstore;

import app.agent.db.mapping.CacheSchema;
import app.db.jdbc.ConnectionFactory;
import app.db.jdbc.ConnectionProvider;
import app.db.jdbc.ConnectionProviderFactory;
import app.util.FormatHelper;

import java.io.File;

/**
 * Opens the schema's database as an HSQLDB file inside the given directory.
 */
public class DriverManagerDatabaseFactoryFactory implements ConnectionProviderFactory {

    @Override
    public ConnectionProvider createFactory(String directory, CacheSchema schema) {
        final String baseFileName = schema.getDatabaseFilename();
        final File file = new File(directory,baseFileName);
        // The path is made absolute, so a relative directory resolves against the working
        // directory. For example, directory "data" and file name "accounts" give
        // jdbc:hsqldb:file:<working dir>/data/accounts;sql.regular_names=false.
        final String url = FormatHelper.newBuilder("jdbc:hsqldb:file:")
                .append(file.getAbsolutePath())
                .append(";sql.regular_names=false").toString();
        // User name and password are passed as null.
        return new ConnectionFactory(url,null,null,schema);
    }
}

package app.db.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import app.agent.db.mapping.CacheSchema;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

import org.junit.Test;

/** The shared database: its tables are created before it is handed out. */
public class ConnectionFactoryTest {

    /** Hands out a connection that does nothing, for URLs starting "jdbc:standin:". */
    public static class StandInDriver implements Driver {
        @Override
        public Connection connect(String url, Properties info) {
            return acceptsURL(url) ? (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {Connection.class}, (p, m, a) -> null) : null;
        }

        @Override
        public boolean acceptsURL(String url) {
            return url.startsWith("jdbc:standin:");
        }

        @Override
        public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
            return new DriverPropertyInfo[0];
        }

        @Override
        public int getMajorVersion() {
            return 1;
        }

        @Override
        public int getMinorVersion() {
            return 0;
        }

        @Override
        public boolean jdbcCompliant() {
            return false;
        }

        @Override
        public Logger getParentLogger() {
            return null;
        }
    }

    @Test
    public void tablesAreCreatedAgainAfterAFailedFirstCall() throws Exception {
        DriverManager.registerDriver(new StandInDriver());
        int[] creations = {0};
        CacheSchema schema = (CacheSchema) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CacheSchema.class}, (p, m, a) -> {
                    if (m.getName().equals("createTables") && creations[0]++ == 0) {
                        throw new SQLException("disk full");
                    }
                    return null;
                });
        ConnectionFactory factory = new ConnectionFactory("jdbc:standin:stats", null, null, schema);
        try {
            factory.get();
            fail();
        } catch (SQLException expected) {
        }

        factory.get();

        assertEquals(2, creations[0]);
    }
}

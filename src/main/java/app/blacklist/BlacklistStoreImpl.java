/*
 * Implements the blacklist store on top of a database session and the user preferences. Domain
 * categories, the working-file name and position, the installed version and per-domain seen
 * records live in the database. They are reached by casting the injected session to the DAO base
 * class for open and close, and to the blacklist DAO for queries. Each method that touches the
 * database opens the session first and closes it in a finally block. Domains the user blocks are
 * kept separately as a lower-cased string set in preferences, which isUserBlocked reads.
 * matchesAny, recordAllowedDomain and addUserBlockedDomain log and swallow database errors, while
 * the other database methods let SQLException propagate.
 */
package app.blacklist;

import com.velledex.common.config.BlacklistConfig;
import com.velledex.common.config.MoboConfigInstance;

import f.g.q.j.database.SessionHandle;
import app.agent.db.mapping.AbstractSqlDao;
import app.agent.db.mapping.BlacklistDao;
import app.agent.db.mapping.CategoryMapper;
import app.agent.db.mapping.LongValueMapper;
import app.agent.db.mapping.StringValueMapper;
import app.agent.db.mapping.StringValueMapper2;
import app.device.identity.BlacklistStore;
import app.logging.LoggerProvider;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.sql.SqlQueryBuilder;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

import org.slf4j.Logger;

public class BlacklistStoreImpl implements BlacklistStore {
    public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(BlacklistStoreImpl.class.getName());
    public final PreferencesApi settings;
    public final SessionHandle database;

    @Inject
    public BlacklistStoreImpl(SessionHandle blacklistDao, PreferencesApi settings) {
        database = blacklistDao;
        this.settings = settings;
    }

    @Override
    public void setLimit(int maxRecords) {
    }

    /**
     * The working-file name and position, read and written here, let the updater resume a partly
     * applied list file; each setter delegates to the DAO inside an open/close pair.
     */
    @Override
    public void setWorkingFilePosition(long position) throws SQLException {
        ((AbstractSqlDao) database).open();
        try {
            ((BlacklistDao) database).setWorkingFilePosition(position);
        } finally {
            ((AbstractSqlDao) database).close();
        }
    }

    @Override
    public void setWorkingFileName(String value) throws SQLException {
        ((AbstractSqlDao) database).open();
        try {
            BlacklistDao dao = (BlacklistDao) database;
            dao.setWorkingFileName(value);
        } finally {
            ((AbstractSqlDao) database).close();
        }
    }

    @Override
    public long getWorkingFilePosition() throws SQLException {
        ((AbstractSqlDao) database).open();
        try {
            BlacklistDao dao = (BlacklistDao) database;
            BlacklistDao.LOG.debug("Getting working file position");
            // All three settings getters run the same settings-value query and differ only in the
            // setting-name argument and the row mapper; this one unboxes the result to a long.
            return ((Long) dao.connection.queryFirst(BlacklistDao.settingsValueSql(), new String[]{"working_file_position"}, new LongValueMapper(dao), false)).longValue();
        } finally {
            ((AbstractSqlDao) database).close();
        }
    }

    @Override
    public String getWorkingFileName() throws SQLException {
        ((AbstractSqlDao) database).open();
        try {
            BlacklistDao dao = (BlacklistDao) database;
            BlacklistDao.LOG.debug("Getting working filename");
            return (String) dao.connection.queryFirst(BlacklistDao.settingsValueSql(), new String[]{"working_file_name"}, new StringValueMapper2(dao), false);
        } finally {
            ((AbstractSqlDao) database).close();
        }
    }

    @Override
    public void setInstalledVersion(String value) throws SQLException {
        ((AbstractSqlDao) database).open();
        try {
            ((BlacklistDao) database).setInstalledVersion(value);
        } finally {
            ((AbstractSqlDao) database).close();
        }
    }

    @Override
    public String getInstalledVersion() throws SQLException {
        ((AbstractSqlDao) database).open();
        try {
            BlacklistDao dao = (BlacklistDao) database;
            BlacklistDao.LOG.debug("Getting installed version");
            return (String) dao.connection.queryFirst(BlacklistDao.settingsValueSql(), new String[]{"installed_version"}, new StringValueMapper(dao), false);
        } finally {
            ((AbstractSqlDao) database).close();
        }
    }

    @Override
    public void add(String key, String value) throws SQLException {
        ((AbstractSqlDao) database).open();
        try {
            BlacklistDao dao = (BlacklistDao) database;
            // A one-element anonymous HashSet carries the single key through the DAO's set-based
            // addDomains together with the value.
            HashSet<String> domains = new HashSet<String>() {
                { add(key); }
            };
            dao.addDomains(domains, value);
        } finally {
            ((AbstractSqlDao) database).close();
        }
    }

    @Override
    public void remove(String key, String value) throws SQLException {
        // The lower-cased key is dropped from the user-blocked preference set before the database
        // rows are removed, so isUserBlocked stops matching it even if the database step then
        // throws.
        Set<String> domains = new HashSet<>();
        domains.addAll(settings.getStringSet(PrefKey.USER_BLOCKED_DOMAINS));
        domains.remove(key.toLowerCase());
        settings.setStringSet(PrefKey.USER_BLOCKED_DOMAINS, domains);
        ((AbstractSqlDao) database).open();
        try {
            BlacklistDao dao = (BlacklistDao) database;
            HashSet<String> domains2 = new HashSet<String>() {
                { add(key); }
            };
            dao.removeDomains(domains2, value);
        } finally {
            ((AbstractSqlDao) database).close();
        }
    }

    @Override
    public void recordAllowedDomain(String domain) {
        // Records the domain as seen with the blocked flag false; an SQLException from opening or
        // writing is only logged.
        try {
            ((AbstractSqlDao) database).open();
            try {
                ((BlacklistDao) database).recordDomainSeen(domain, false);
            } finally {
                ((AbstractSqlDao) database).close();
            }
        } catch (SQLException ex) {
            logger.warn("Error recording allowed domain " + domain, ex);
        }
    }

    @Override
    public void addUserBlockedDomain(String key) {
        // A null key is rejected before toLowerCase, leaving both the preference set and the
        // database untouched.
        if (key == null) {
            logger.warn("addUserBlockedDomain: invalid null domain");
            return;
        }

        String lowerKey = key.toLowerCase();
        // The stored set is copied, extended and written back whole; adding a domain already
        // present writes back an unchanged set.
        Set<String> domains = new HashSet<>();
        domains.addAll(settings.getStringSet(PrefKey.USER_BLOCKED_DOMAINS));
        domains.add(lowerKey);
        settings.setStringSet(PrefKey.USER_BLOCKED_DOMAINS, domains);

        try {
            ((AbstractSqlDao) database).open();
            try {
                BlacklistDao dao = (BlacklistDao) database;
                // The database record uses the key as passed, while preferences hold the
                // lower-cased form.
                dao.recordDomainSeen(key, true);
            } finally {
                ((AbstractSqlDao) database).close();
            }
        } catch (SQLException ex) {
            logger.warn("Error recording blocked domain " + key, ex);
        }
    }

    @Override
    public BlacklistConfig.BlacklistCategories getCategories(String domain) throws SQLException {
        ((AbstractSqlDao) database).open();
        try {
            BlacklistConfig conf = MoboConfigInstance.get().getGlobal().getBlacklistConfig();
            BlacklistDao dao = (BlacklistDao) database;
            // Selects the category column of the blacklist row with exactly this domain; the first
            // row's value is turned into a categories value by the configuration's mapDbCategory.
            String query = SqlQueryBuilder.select("blacklist", new String[]{"category"}, "domain=?", null, null, null, null);
            return conf.mapDbCategory((String) dao.connection.queryFirst(query, new String[]{domain}, new CategoryMapper(dao), false));
        } finally {
            ((AbstractSqlDao) database).close();
        }
    }

    @Override
    public boolean matchesAny(String domain, Set<String> categories) {
        // Starts false so any exception, from opening or from the query, leaves the domain
        // reported as not blocked after a warning is logged.
        boolean blocked = false;
        try {
            ((AbstractSqlDao) database).open();
            try {
                blocked = ((BlacklistDao) database).isBlacklisted(domain, categories);
            } finally {
                ((AbstractSqlDao) database).close();
            }
        } catch (Exception ex) {
            logger.warn("Error looking up domain blacklist, domain=" + domain, ex);
        }
        return blocked;
    }

    @Override
    public void clearAll() {
        // Only the user-blocked preference set is emptied; database rows stay.
        settings.setStringSet(PrefKey.USER_BLOCKED_DOMAINS, new HashSet<String>());
    }

    @Override
    public boolean isAvailable() {
        // Availability comes from the blacklist section of the global remote configuration, not
        // from the database.
        return MoboConfigInstance.get().getGlobal().getBlacklistConfig().isAvailable();
    }

    @Override
    public void pruneBefore(long olderThan) throws SQLException {
        ((AbstractSqlDao) database).open();

        // Deletes blocked_items rows whose block_date is strictly below the cutoff, passed as a
        // string bind argument; a row dated exactly at the cutoff is kept.
        String where = "block_date<?";
        String[] whereArgs = new String[]{String.valueOf(olderThan)};
        try {
            BlacklistDao dao = (BlacklistDao) database;
            dao.connection.delete("blocked_items", where, whereArgs);
        } finally {
            ((AbstractSqlDao) database).close();
        }
    }

    @Override
    public boolean isUserBlocked(String domain) {
        // Lower-casing matches the form addUserBlockedDomain stores, so lookups ignore case, e.g.
        // Example.COM matches a stored example.com.
        domain = domain.toLowerCase();
        return settings.getStringSet(PrefKey.USER_BLOCKED_DOMAINS).contains(domain);
    }
}

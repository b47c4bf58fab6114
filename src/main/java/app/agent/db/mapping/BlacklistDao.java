/*
 * Stores domain and category pairs in a blacklist table, answers whether a domain is listed under
 * any of a set of categories, counts how often each domain is seen, and writes named rows in
 * blacklist_settings. Domains are lowercased before every read and write, so matching ignores
 * their case; categories are used as given. Where clauses are built as text with ? marks, and
 * their bound values are collected in the same order. All statements go through the connection
 * inherited from AbstractSqlDao.
 */
package app.agent.db.mapping;

import app.sql.SqlQueryBuilder;
import f.g.q.j.database.SessionHandle;
import app.db.jdbc.ConnectionProvider;
import app.db.jdbc.RowMapper;
import app.db.jdbc.RowReader;
import app.db.jdbc.RowValues;
import app.logging.LoggerProvider;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

/** Blacklisted domains. */
public class BlacklistDao extends AbstractSqlDao implements SessionHandle {
    /**
     * Public so that LongValueMapper can log setting values that fail to parse through this
     * logger.
     */
    public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(BlacklistDao.class.getName());

    public BlacklistDao(ConnectionProvider connection) {
        super(connection);
    }

    /**
     * Builds a select of the value column from blacklist_settings filtered by name=?; the caller
     * binds the setting name, for example working_file_position, and can read the row with
     * StringValueMapper or LongValueMapper.
     */
    public static String settingsValueSql() {
        return SqlQueryBuilder.buildSelect("blacklist_settings", new String[] { "value" }, "name=?", null, null, null, null);
    }

    ///// Blacklist operations /////

    public boolean isBlacklisted(final String domain, final Set<String> categories) throws SQLException {
        LOG.debug("find: domain=" + domain);
        if (categories.isEmpty()) {
            return false;
        }

        // The domain is bound first, then one value per category, matching the order of the ?
        // marks.
        List<String> args = new ArrayList<>();
        args.add(domain.toLowerCase());
        StringBuilder sql = new StringBuilder();
        sql.append("domain");
        sql.append("=");
        sql.append("? and (");
        for (String category : categories) {
            sql.append("category");
            sql.append("=?");
            sql.append(" or ");
            args.add(String.valueOf(category));
        }
        // Trims the trailing "or " after the last category, leaving one space before the closing
        // parenthesis; for categories ads and malware the clause becomes domain=? and (category=?
        // or category=? ).
        sql.delete(sql.length() - 3, sql.length());
        sql.append(")");

        String[] columns = { "domain" };
        String where = sql.toString();
        String query = SqlQueryBuilder.buildSelect("blacklist", columns, where, null, null, null, null);
        RowMapper mapper = new RowMapper() {
            @Override
            public Object mapRow(RowReader rs) throws SQLException {
                return rs.getStringByName("domain");
            }
        };
        // Any non-null first row counts as a match; the mapped domain is only logged.
        Object value = connection.queryFirst(query, args.toArray(new String[0]), mapper, false);
        LOG.debug("find: result=" + value);
        return value != null;
    }

    /** Adds the domains to the blacklist under the given category. */
    public void addDomains(Set<String> domains, String category) throws SQLException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("add: category=" + category + " domains=" + Arrays.toString(domains.toArray(new String[0])));
        }
        // Each domain is inserted as its own row, lowercased, with the category as given; an empty
        // set inserts nothing.
        for (String domain : domains) {
            RowValues items = new RowValues();
            items.types.put("domain", String.class);
            items.values.put("domain", domain.toLowerCase());
            items.types.put("category", String.class);
            items.values.put("category", category);
            try {
                long id = connection.insert("blacklist", items);
                if (LOG.isTraceEnabled()) {
                    if (id == -1) {
                        LOG.trace("Didn't insert domain=" + domain);
                    } else {
                        LOG.trace("Inserted domain=" + domain);
                    }
                }
            } catch (SQLException e) {
                // A message containing "unique constraint", in any case, means the pair is already
                // stored and that domain is skipped; any other SQLException ends the loop, so
                // later domains are not attempted.
                if (e.getMessage().toLowerCase().contains("unique constraint")) {
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("add: already exists (domain=" + domain + ")");
                    }
                } else {
                    throw e;
                }
            }
        }
    }

    /** Removes the domains of the given category from the blacklist. */
    public void removeDomains(Set<String> domains, String category) throws SQLException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("remove: removing " + Arrays.toString(domains.toArray(new String[0])) + " category=" + category);
        }
        // Without this return the builder would hold only an open parenthesis, giving a where
        // clause of "(".
        if (domains.isEmpty()) {
            LOG.debug("No domains to remove");
            return;
        }
        String where;
        List<String> args = new ArrayList<>();
        StringBuilder sb = new StringBuilder("(");
        for (String domain : domains) {
            sb.append("domain");
            sb.append("=?");
            sb.append(" or ");
            args.add(domain.toLowerCase());
        }
        if (domains.size() > 0) {
            // For domains a.com and b.com with category ads, the clause becomes (domain=? or
            // domain=? ) and category=?, bound to the two lowercased domains and then ads.
            sb.delete(sb.length() - 3, sb.length());
            sb.append(")");
            sb.append(" and ");
            sb.append("category");
            sb.append("=?");
            args.add(String.valueOf(category));
        }
        where = sb.toString();
        int deleted = connection.delete("blacklist", where, args.toArray(new String[0]));
        LOG.debug("remove: deleted " + deleted + " rows");
    }

    /**
     * Keeps one counter row per lowercased domain and blocked flag: if a row is found, its
     * seen_count goes up by one and last_seen becomes the current time in milliseconds; otherwise
     * a row starting at 1 is inserted. A row seen 4 times becomes 5.
     */
    public void recordDomainSeen(String domain, boolean isBlocked) throws SQLException {
        domain = domain.toLowerCase();

        boolean found = false;
        String whereClause = "domain=? and is_blocked=?";
        // The flag is bound as 1 or 0, the same integers the insert below stores in is_blocked.
        String[] bindings = new String[] { domain, String.valueOf(isBlocked ? 1 : 0) };
        String query = SqlQueryBuilder.buildSelect("blacklisted_domains_seen",
                new String[] { "seen_count" }, whereClause, null, null, null, null);
        RowMapper mapper = new LongColumnMapper("seen_count");
        Long count = (Long) connection.queryFirst(query, bindings, mapper, false);
        if (count != null) {
            RowValues values = new RowValues();
            values.types.put("seen_count", Long.class);
            values.values.put("seen_count", count + 1L);
            values.types.put("last_seen", Long.class);
            values.values.put("last_seen", System.currentTimeMillis());
            // Uses the same where clause and bindings as the lookup, so only the row just read is
            // changed.
            connection.update("blacklisted_domains_seen", values, whereClause, bindings);
            found = true;
        }

        if (!found) {
            RowValues values = new RowValues();
            values.types.put("domain", String.class);
            values.values.put("domain", domain);
            values.types.put("seen_count", Integer.class);
            values.values.put("seen_count", 1);
            values.types.put("is_blocked", Integer.class);
            values.values.put("is_blocked", isBlocked ? 1 : 0);
            values.types.put("last_seen", Long.class);
            values.values.put("last_seen", System.currentTimeMillis());
            connection.insert("blacklisted_domains_seen", values);
        }
    }

    /**
     * Null is stored as an empty string. Each setter changes only the settings row whose name it
     * binds.
     */
    public void setInstalledVersion(String version) throws SQLException {
        LOG.debug("Setting installed version to " + version);
        RowValues items = new RowValues();
        items.types.put("value", String.class);
        items.values.put("value", version == null ? "" : version);
        connection.update("blacklist_settings", items, "name= ?",
                new String[] { "installed_version" });
    }

    public void setWorkingFileName(String fileName) throws SQLException {
        LOG.debug("Setting working file to " + fileName);
        RowValues items = new RowValues();
        items.types.put("value", String.class);
        items.values.put("value", fileName == null ? "" : fileName);
        connection.update("blacklist_settings", items, "name= ?",
                new String[] { "working_file_name" });
    }

    /**
     * The position is stored as decimal text; LongValueMapper parses it back and yields 0 when the
     * text is not a number.
     */
    public void setWorkingFilePosition(long position) throws SQLException {
        LOG.debug("Setting working file position to " + position);
        RowValues items = new RowValues();
        items.types.put("value", String.class);
        items.values.put("value", String.valueOf(position));
        connection.update("blacklist_settings", items, "name= ?",
                new String[] { "working_file_position" });
    }
}

/*
 * Stores accounts as rows of a SQL table through one shared Database handle and finds them by uid,
 * domain, URL prefix, host and port, or enabled flag. Every public query and write holds one lock
 * object, flushes the handle first and closes it in a finally block, so one manager runs its
 * database work one call at a time. Writes go through buildValueMap, and each registered listener
 * is told about a create, update or delete only after it succeeds. Uids from 0 up to the number of
 * AccountType constants are reserved, most queries filter them out, and three reserved accounts
 * are cached lazily in fields.
 */
package com.velledex.common.objectstore;

import com.velledex.common.config.AppConfig;

import account.store.Account2;
import account.store.AccountHelper;
import account.store.AccountRowMapper;
import app.account.store.AccountLookupKey;
import app.account.store.AccountManager;
import app.account.store.AccountType;
import app.agent.db.mapping.EmptyArrays;
import app.agent.db.mapping.IntegerColumnMapper;
import app.cache.error.CacheException;
import app.cache.error.WrappedException;
import app.db.jdbc.Database;
import app.db.jdbc.RowValues;
import app.util.FormatHelper;
import f.e.a.d.d.o.r.b;
import f.g.q.j.session.Callback2;
import f.g.q.j.session.Session;
import app.cache.manager.SessionException;
import net.jalvovia.util.UrlUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class AccountManagerSql implements AccountManager {
    /**
     * Zero-length array passed to toArray so results come back typed as Account2[]; it is also
     * returned directly when nothing matches.
     */
    private static final Account2[] EMPTY_RESULT = new Account2[0];
    /**
     * Where-clause text from the static block that excludes uids 0 through MAX_RESERVED_UID
     * inclusive; the two variants below add a test on the template flag.
     */
    private static final String NON_RESERVED;
    private static final String NON_RESERVED_NO_TEMPLATES;
    private static final String NON_RESERVED_WITH_TEMPLATES;
    /**
     * Count of AccountType constants, used as the highest reserved uid.
     */
    private static final int MAX_RESERVED_UID;
    /**
     * Columns read by every query here; OID is read but buildValueMap never writes it.
     */
    private static final String[] ACCOUNT_COLUMNS;

    private final Database dataSource;
    private final AccountRowMapper rowMapper = new AccountRowMapper();
    /**
     * Guards the database handle, the listener list and the three cached reserved accounts. Java
     * monitors are reentrant, so getNonMobolizedAccount can call other locked methods while
     * holding it.
     */
    private final Object lock = new Object();
    /**
     * Iterated while holding lock, so addObjectManagerListener waits for any notification in
     * progress.
     */
    private final List<Callback2<Account2>> listeners = new ArrayList<>();

    /**
     * Lazily filled caches for the reserved accounts with uids 2, 3 and 0, read and written only
     * under lock.
     */
    private Account2 nonMobolizedAccount;
    private Account2 internalUrlAccount;
    private Account2 syncPendingAccount;

    public AccountManagerSql(Database dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Turns an account into column-to-type and column-to-value entries for insert and update.
     * Booleans become 1 or 0. A null mmcConfirmed counts as false. appType and templateUid are
     * left out of the map when null, while the other nullable fields are put in with a null value.
     */
    private RowValues buildValueMap(final Account2 account2) {
        RowValues values = new RowValues();
        final String url = account2.url;
        values.types.put(AccountManagerDatabaseDefinition.COLUMN_URL, String.class);
        values.values.put(AccountManagerDatabaseDefinition.COLUMN_URL, url);

        final Integer cacheMax = account2.cacheMax;
        values.types.put(AccountManagerDatabaseDefinition.COLUMN_CACHE_MAX, Integer.class);
        values.values.put(AccountManagerDatabaseDefinition.COLUMN_CACHE_MAX, cacheMax);

        final boolean enabled = account2.getEnabled();
        // For example, an enabled account is written with ENABLED = 1 and a disabled one with 0.
        final Integer enabledValue = enabled ? 1 : 0;
        values.types.put(AccountManagerDatabaseDefinition.COLUMN_ENABLED, Integer.class);
        values.values.put(AccountManagerDatabaseDefinition.COLUMN_ENABLED, enabledValue);

        final Integer uid = account2.accountId;
        values.types.put(AccountManagerDatabaseDefinition.COLUMN_UID, Integer.class);
        values.values.put(AccountManagerDatabaseDefinition.COLUMN_UID,uid);

        final String appType = account2.appType;
        if(appType!=null) {
            values.types.put(AccountManagerDatabaseDefinition.COLUMN_APP_TYPE, String.class);
            values.values.put(AccountManagerDatabaseDefinition.COLUMN_APP_TYPE, appType);
        }

        final String forceAppType = account2.forcedAppType;
        values.types.put(AccountManagerDatabaseDefinition.COLUMN_APP_TYPE_FORCE,String.class);
        values.values.put(AccountManagerDatabaseDefinition.COLUMN_APP_TYPE_FORCE,forceAppType);

        final Long siteConfigOid = account2.siteConfigOid;
        values.types.put(AccountManagerDatabaseDefinition.COLUMN_SITE_CONFIG_OID, Long.class);
        values.values.put(AccountManagerDatabaseDefinition.COLUMN_SITE_CONFIG_OID, siteConfigOid);

        final Long serverOid = account2.serverOid;
        values.types.put(AccountManagerDatabaseDefinition.COLUMN_SERVER_OID, Long.class);
        values.values.put(AccountManagerDatabaseDefinition.COLUMN_SERVER_OID, serverOid);

        final Long cacheSize = account2.cacheSize;
        values.types.put(AccountManagerDatabaseDefinition.COLUMN_CACHE_SIZE, Long.class);
        values.values.put(AccountManagerDatabaseDefinition.COLUMN_CACHE_SIZE,cacheSize);

        // Unboxing a null Boolean would throw, so null is replaced by false before the
        // conditional.
        final Boolean mmcConfirm = account2.mmcConfirmed==null?false:account2.mmcConfirmed;
        final Integer mmcConfirmedValue = (mmcConfirm)?new Integer(1):new Integer(0);
        values.types.put(AccountManagerDatabaseDefinition.COLUMN_MMC_CONFIRMED,Integer.class);
        values.values.put(AccountManagerDatabaseDefinition.COLUMN_MMC_CONFIRMED,mmcConfirmedValue);

        final String siteConfigUrl = account2.siteConfigUrl;
        values.types.put(AccountManagerDatabaseDefinition.COLUMN_SITE_CONFIG_URL,String.class);
        values.values.put(AccountManagerDatabaseDefinition.COLUMN_SITE_CONFIG_URL,siteConfigUrl);

        final boolean isTemplate = account2.isTemplate;
        final Integer intIsTemplate = isTemplate?1:0;
        values.types.put(AccountManagerDatabaseDefinition.COLUMN_ACCOUNT_TEMPLATE,Integer.class);
        values.values.put(AccountManagerDatabaseDefinition.COLUMN_ACCOUNT_TEMPLATE,intIsTemplate);

        final Integer templateUid = account2.templateUid;
        if(templateUid!=null) {
            values.types.put(AccountManagerDatabaseDefinition.COLUMN_ACCOUNT_TEMPLATE_UID,Integer.class);
            values.values.put(AccountManagerDatabaseDefinition.COLUMN_ACCOUNT_TEMPLATE_UID,templateUid);
        }

        final boolean isUrlRegex = account2.urlRegex;
        final Integer intIsUrl = isUrlRegex?1:0;
        values.types.put(AccountManagerDatabaseDefinition.COLUMN_IS_URL_REGEX,Integer.class);
        values.values.put(AccountManagerDatabaseDefinition.COLUMN_IS_URL_REGEX,intIsUrl);

        return values;
    }

    /**
     * Reads all non-reserved, non-template accounts without taking lock itself; getBy and getAll
     * call it inside synchronized(lock). SQL failures become SessionException.
     */
    private List<Account2> getAllNormal() throws SessionException {
        final String query = b.u(AccountManagerDatabaseDefinition.TABLE_NAME, ACCOUNT_COLUMNS, NON_RESERVED_NO_TEMPLATES,null,null,null,null);

        try {
            dataSource.flush();
            return dataSource.queryList(query, EmptyArrays.EMPTY_STRINGS, rowMapper,false);
        } catch(final SQLException e) {
            throw new SessionException(e);
        } finally {
            try {
                // Closing in finally releases the handle even when the query throws. A close
                // failure is swallowed so it cannot hide the query's own result or exception.
                dataSource.close();
            } catch (SQLException e) {
                // errors while closing are ignored
            }
        }
    }

    /**
     * A null url, key or enabled value means that criterion is not checked, so isMatch(a, url,
     * null, null) depends only on the path match.
     */
    private boolean isMatch(Account2 account2, String url, AccountLookupKey key, Boolean enabled) {
        if(url != null && !matchSubPath(account2,url)) {
            return false;
        }
        if(key != null && !matchHostPort(account2,key)) {
            return false;
        }
        // With enabled = TRUE only accounts whose getEnabled() is true pass; with null every
        // account passes this test.
        return enabled == null || enabled.equals(account2.getEnabled());
    }

    /**
     * Checks the key's domain and uid, used as host and port, against the account URL and host
     * list. Regex accounts and keys without a domain pass. If the exact check fails and the
     * account's AppConfig includes subdomains, the host is reduced with UrlUtils.getDomainSuffix,
     * and the account URL's host must end with that reduced host.
     */
    private boolean matchHostPort(Account2 account2, AccountLookupKey key) {
        boolean hostMatched = true;
        String host = key.domain;
        Integer port = key.uid;
        if (host != null && !account2.urlRegex && !UrlUtils.matchesHostPort(account2.url, account2.getHostList(),host,port))
            hostMatched = false;

        final AppConfig appConfig = AccountHelper.resolveAppConfig(account2);
        if (!hostMatched && host != null && !account2.urlRegex && appConfig.getIncludeSubdomains()) {
            host = UrlUtils.getDomainSuffix(host);
            // Locale.ENGLISH makes lower-casing independent of the default locale, so both sides
            // fold the same way.
            host = host.toLowerCase(Locale.ENGLISH);
            try {
                hostMatched = new URL(account2.url).getHost().toLowerCase(Locale.ENGLISH).endsWith(host);
            } catch (MalformedURLException e) {
                // an unparsable account url does not match
            }
        }
        return hostMatched;
    }

    /**
     * A null subPath or a regex account always passes. Otherwise the path test uses the account
     * URL, its host list and the case rule from the account's AppConfig.
     */
    private boolean matchSubPath(Account2 account2, String subPath) {
        final AppConfig appConfig = AccountHelper.resolveAppConfig(account2);
        if (subPath != null)
            if (!account2.urlRegex && !UrlUtils.matchesUrlPaths(account2.url, account2.getHostList(),subPath, appConfig.isUrlIgnoreCase()))
                return false;
        return true;
    }

    /**
     * Registers a listener for create, update and delete events; a listener added twice is kept
     * twice and called twice.
     */
    public void addObjectManagerListener(Callback2<Account2> listener){
        synchronized(lock){
            listeners.add(listener);
        }
    }

    @Override
    public Account2[] findAllByDomain(String url) throws SessionException {
        String host;
        try {
            host = new URL(url).getHost();
        } catch (MalformedURLException e) {
            host = url;
        }
        host = UrlUtils.getDomainSuffix(host);

        synchronized(lock){
            try{
                dataSource.flush();
                final String query = b.u(AccountManagerDatabaseDefinition.TABLE_NAME,ACCOUNT_COLUMNS,"URL LIKE ? AND "+NON_RESERVED_NO_TEMPLATES,null,null,null,null);
                final List<Account2> results = dataSource.queryList(query,new String[]{"%"+host+"%"},rowMapper,false);
                return results.toArray(EMPTY_RESULT);
            } catch (SQLException e){
                throw new SessionException(e);
            } finally {
                try {
                    dataSource.close();
                } catch (SQLException e) {
                    // errors while closing are ignored
                }
            }
        }
    }

    @Override
    public Account2[] findAllByUrl(String url) throws SessionException {
        try {
            Account2[] matches = findAllByDomain(new URL(url).getHost());
            if(matches.length == 0){
                return matches;
            }
            // The one-element branch gives the same answer as the loop below, without building a
            // list.
            if(matches.length == 1){
                return (url.startsWith(matches[0].url)) ? matches : EMPTY_RESULT;
            }
            final List<Account2> result = new LinkedList<Account2>();
            for(Account2 a : matches){
                if(url.startsWith(a.url)){
                    result.add(a);
                }
            }
            return result.toArray(new Account2[0]);
        } catch (MalformedURLException e) {
            return EMPTY_RESULT;
        }
    }

    @Override
    public List<Account2> findAllEnabled() throws SessionException {
        final String query = b.u(AccountManagerDatabaseDefinition.TABLE_NAME, ACCOUNT_COLUMNS, NON_RESERVED_NO_TEMPLATES,null,null,null,null);

        synchronized (lock){
            try{
                dataSource.flush();
                final List<Account2> value = dataSource.queryList(query,EmptyArrays.EMPTY_STRINGS,rowMapper,false);
                for(Iterator<Account2> i = value.iterator(); i.hasNext(); ){
                    Account2 test = i.next();
                    if(!Boolean.TRUE.equals(test.getEnabled())){
                        i.remove();
                    }
                }
                return value;
            } catch (SQLException e){
                throw new SessionException(e);
            } finally {
                try {
                    dataSource.close();
                } catch (SQLException e) {
                    // errors while closing are ignored
                }
            }
        }

    }

    @Override
    public List<Account2> findAllIncludingReserved() throws SessionException {
        final String query = b.u(AccountManagerDatabaseDefinition.TABLE_NAME, ACCOUNT_COLUMNS, "is_template=0",null,null,null,null);
        synchronized (lock){
            try {
                dataSource.flush();
                return dataSource.queryList(query,EmptyArrays.EMPTY_STRINGS,rowMapper, false);
            } catch (SQLException e) {
                throw new SessionException(e);
            } finally {
                try {
                    dataSource.close();
                } catch (SQLException e) {
                    // errors while closing are ignored
                }
            }
        }
    }

    @Override
    public Account2[] findBy(String url, AccountLookupKey key, Boolean enabled) throws SessionException {
        try {
            Account2[] matches = findAllByDomain(new URL(url).getHost());
            if(matches.length == 0){
                return matches;
            }
            if(matches.length == 1){
                return (isMatch(matches[0], url, key, enabled)) ? matches : EMPTY_RESULT;
            }
            final List<Account2> result = new LinkedList<Account2>();
            for(Account2 a : matches){
                if(isMatch(a, url, key, enabled)){
                    result.add(a);
                }
            }
            return result.toArray(new Account2[0]);
        } catch (MalformedURLException e) {
            return EMPTY_RESULT;
        }
    }

    /**
     * Returns non-reserved accounts whose template flag is 1.
     */
    public List<Account2> findTemplates() throws SessionException {
        String query = b.u(AccountManagerDatabaseDefinition.TABLE_NAME, ACCOUNT_COLUMNS, NON_RESERVED_WITH_TEMPLATES,null,null,null,null);
        synchronized (lock){
            try {
                dataSource.flush();
                return dataSource.queryList(query,EmptyArrays.EMPTY_STRINGS,rowMapper, false);
            } catch (SQLException s){
                throw new SessionException(s);
            } finally {
                try {
                    dataSource.close();
                } catch (SQLException e) {
                    // errors while closing are ignored
                }
            }
        }
    }

    @Override
    public List<Account2> getAllIncludingTemplates() throws SessionException {
        final String query = b.u(AccountManagerDatabaseDefinition.TABLE_NAME, ACCOUNT_COLUMNS, NON_RESERVED,null,null,null,null);

        synchronized (lock){
            try{
                dataSource.flush();
                return dataSource.queryList(query,EmptyArrays.EMPTY_STRINGS,rowMapper, false);
            } catch (SQLException e){
                throw new SessionException(e);
            } finally {
                try {
                    dataSource.close();
                } catch (SQLException e) {
                    // errors while closing are ignored
                }
            }
        }
    }

    @Override
    public Account2 getBy(String url, String schemePortHost) throws SessionException, WrappedException {
        List<Account2> allNormal;
        synchronized (lock) {
            // Only the read holds the lock; matching runs on the returned list after the lock is
            // released.
            allNormal = getAllNormal();
        }
        for(Account2 a : allNormal){
            if(matchSubPath(a,url)) return a;
        }
        throw new WrappedException();
    }

    @Override
    public Account2 getByUid(int uid) throws SessionException, WrappedException {
        synchronized(lock) {
            try{
                dataSource.flush();
                final String query = b.u(AccountManagerDatabaseDefinition.TABLE_NAME, ACCOUNT_COLUMNS, "UID = ? AND "+NON_RESERVED_NO_TEMPLATES,null,null,null,null);
                final Account2 value = (Account2) dataSource.queryFirst(query,new String[]{Integer.toString(uid)}, rowMapper, false);
                if(value==null){
                    // WrappedException is not an SQLException, so it leaves the method unchanged
                    // after the finally block closes the handle.
                    throw new WrappedException();
                }
                return value;
            } catch (SQLException e){
                throw new SessionException(e);
            } finally {
                try {
                    dataSource.close();
                } catch (SQLException e) {
                    // errors while closing are ignored
                }
            }
        }
    }

    @Override
    public Account2 getByUidIncludingReserved(int uid) throws SessionException, WrappedException {
        synchronized(lock) {
            try{
                dataSource.flush();
                final String query = b.u(AccountManagerDatabaseDefinition.TABLE_NAME, ACCOUNT_COLUMNS, "UID = ? AND is_template=0",null,null,null,null);
                final Account2 value = (Account2) dataSource.queryFirst(query,new String[]{Integer.toString(uid)}, rowMapper, false);
                if(value==null){
                    throw new WrappedException();
                }
                return value;
            } catch (SQLException e){
                throw new SessionException(e);
            } finally {
                try {
                    dataSource.close();
                } catch (SQLException e) {
                    // errors while closing are ignored
                }
            }
        }
    }

    @Override
    public Account2 getInternalUrlAccount() {
        synchronized (lock){
            if(internalUrlAccount == null){
                // reserved uid of the internal url account
                internalUrlAccount = new Account2(3);
            }
            return internalUrlAccount;
        }
    }

    @Override
    public Account2 getNonMobolizedAccount() throws WrappedException {
        synchronized (lock){
            if(nonMobolizedAccount == null){
                try {
                    // reserved uid of the non-optimized account
                    nonMobolizedAccount = getByUidIncludingReserved(2);
                } catch (SessionException e) {
                    e.printStackTrace();
                } catch (WrappedException e){
                    // not stored yet, it is created below
                }
            }
            if(nonMobolizedAccount==null){
                nonMobolizedAccount = new Account2(2);
                nonMobolizedAccount.name = "Non-Optimized";
                try {
                    // setUrl declares MalformedURLException; a failure with this fixed URL is
                    // reported as IllegalStateException.
                    nonMobolizedAccount.setUrl(false, false, "http://Non-Optimized.b0gush0stnam3.example");
                } catch (MalformedURLException e) {
                    throw new IllegalStateException("Invalid URL for Non Optimized Account.");
                }
                try {
                    // The field is set before the insert, so if the insert throws, later calls
                    // return the unsaved account without trying again.
                    createObject(nonMobolizedAccount);
                } catch (Exception e) {
                    throw new WrappedException("Unable to save Non Optimized Account: " + e.getMessage());
                }
            }
            return nonMobolizedAccount;
        }
    }

    @Override
    public Account2 getSyncPendingAccount() {
        synchronized (lock){
            if(syncPendingAccount == null){
                // reserved uid of the sync pending account
                syncPendingAccount = new Account2(0);
            }
            return syncPendingAccount;
        }
    }

    @Override
    public void createObject(Session session) throws SessionException, CacheException {
        final Account2 account = (Account2) session;
        synchronized (lock){
            try {
                dataSource.flush();
                final int uid = account.accountId;
                final String countTest = "select count(*) as row_count from account where uid = " + uid;

                final Integer count = (Integer) dataSource.queryRequired(countTest,
                        new IntegerColumnMapper("row_count"));

                // For example, creating uid 7 when a uid 7 row exists gives count 1, so
                // CacheException is thrown and the finally block still closes the handle.
                if(count>0){
                    throw new CacheException();
                }

                final RowValues map = buildValueMap(account);
                dataSource.insert(AccountManagerDatabaseDefinition.TABLE_NAME, map);
            } catch (SQLException e){
                throw new SessionException(e);
            } finally {
                try {
                    dataSource.close();
                } catch (SQLException e) {
                    // errors while closing are ignored
                }
            }

            // Runs after the finally block but still inside lock, so listeners receive events in
            // the same order as the writes.
            for(Callback2<Account2> l : listeners){
                l.onCreated(account);
            }
        }
    }

    @Override
    public void deleteObject(Session session) throws SessionException, WrappedException {
        final Account2 account = (Account2) session;
        synchronized (lock){
            try {
                dataSource.flush();
                final String deleteWhereClause = "UID = ?";
                int numDeleted = dataSource.delete(AccountManagerDatabaseDefinition.TABLE_NAME,deleteWhereClause,new String[]{Integer.toString(account.accountId)});
                if(numDeleted==0){
                    throw new WrappedException();
                }
            } catch (SQLException e){
                throw new SessionException(e);
            } finally {
                try {
                    dataSource.close();
                } catch (SQLException e) {
                    // errors while closing are ignored
                }
            }
            for(Callback2<Account2> l : listeners){
                l.onDeleted(account);
            }
        }
    }

    @Override
    public Account2[] getAll() throws SessionException {
        synchronized(lock) { return getAllNormal().toArray(EMPTY_RESULT); }
    }

    @Override
    public boolean backupAccounts() {
        return false;
    }

    /**
     * Returns the first non-reserved, non-template account in query order, or throws
     * WrappedException when there is none.
     */
    public Account2 getFirst() throws SessionException, WrappedException {
        final String query = b.u(AccountManagerDatabaseDefinition.TABLE_NAME, ACCOUNT_COLUMNS, NON_RESERVED_NO_TEMPLATES,null,null,null,null);
        synchronized (lock){
            try {
                dataSource.flush();
                final Account2 value = (Account2) dataSource.queryFirst(query,EmptyArrays.EMPTY_STRINGS,rowMapper,false);
                if(value==null){
                    throw new WrappedException();
                }
                return value;
            } catch (SQLException e){
                throw new SessionException(e);
            } finally {
                try {
                    dataSource.close();
                } catch (SQLException e) {
                    // errors while closing are ignored
                }
            }
        }
    }

    @Override
    public void updateObject(Session session) throws SessionException, WrappedException {
        final Account2 account = (Account2) session;
        synchronized (lock){
            try{
                dataSource.flush();
                final RowValues map = buildValueMap(account);
                int numUpdated = dataSource.update(AccountManagerDatabaseDefinition.TABLE_NAME,map,"UID = ?",new String[]{Integer.toString(account.accountId)});
                if(numUpdated==0){
                    throw new WrappedException();
                }
            } catch (SQLException e){
                throw new SessionException(e);
            } finally {
                try {
                    dataSource.close();
                } catch (SQLException e) {
                    // errors while closing are ignored
                }
            }
            for(Callback2<Account2> l : listeners){
                l.onUpdated(account);
            }
        }
    }

    static {
        // For example, with 3 AccountType constants the base clause is "(uid < 0 OR uid > 3)", so
        // uids 0 to 3 are reserved and negative uids count as normal accounts.
        MAX_RESERVED_UID = AccountType.values().length;
        NON_RESERVED = FormatHelper.concat("(uid < 0 OR uid > ", MAX_RESERVED_UID, ")");
        // Appends the template column test: "=0" here keeps normal accounts, and "=1" on the next
        // line keeps templates.
        NON_RESERVED_NO_TEMPLATES = FormatHelper.concat(NON_RESERVED, " and ", AccountManagerDatabaseDefinition.COLUMN_ACCOUNT_TEMPLATE, "=0");
        NON_RESERVED_WITH_TEMPLATES = FormatHelper.concat(NON_RESERVED, " and ",AccountManagerDatabaseDefinition.COLUMN_ACCOUNT_TEMPLATE,"=1");
        ACCOUNT_COLUMNS = new String[]{
                AccountManagerDatabaseDefinition.COLUMN_OID
                ,AccountManagerDatabaseDefinition.COLUMN_URL
                ,AccountManagerDatabaseDefinition.COLUMN_CACHE_MAX
                ,AccountManagerDatabaseDefinition.COLUMN_ENABLED
                ,AccountManagerDatabaseDefinition.COLUMN_UID
                ,AccountManagerDatabaseDefinition.COLUMN_APP_TYPE
                ,AccountManagerDatabaseDefinition.COLUMN_APP_TYPE_FORCE
                ,AccountManagerDatabaseDefinition.COLUMN_SITE_CONFIG_OID
                ,AccountManagerDatabaseDefinition.COLUMN_SERVER_OID
                ,AccountManagerDatabaseDefinition.COLUMN_CACHE_SIZE
                ,AccountManagerDatabaseDefinition.COLUMN_MMC_CONFIRMED
                ,AccountManagerDatabaseDefinition.COLUMN_SITE_CONFIG_URL
                ,AccountManagerDatabaseDefinition.COLUMN_ACCOUNT_TEMPLATE
                ,AccountManagerDatabaseDefinition.COLUMN_ACCOUNT_TEMPLATE_UID
                ,AccountManagerDatabaseDefinition.COLUMN_IS_URL_REGEX
        };
    }
}

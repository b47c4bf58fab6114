/*
 * Adapts a preferences backing store and an account manager to the SessionManager interface,
 * exposing preferences through a SimplePreferencesManager built over the given store. initialize
 * must run before preferences are read, because it performs the first load from the store. The
 * token handle lives only in memory, from putHandle to getHandle.
 */
package com.velledex.common.objectstore;

import com.velledex.common.config.GlobalConfig;

import app.account.store.AccountManager;
import app.account.store.PreferencesManager;
import app.cache.manager.SessionException;
import f.g.q.j.session.SessionManager;
import f.g.q.j.session.Token;

import java.io.IOException;

public class ObjectStoreManager implements SessionManager {
    private final SimplePreferencesManager preferencesManager;
    private final AccountManager accountManager;
    /**
     * Holds the token last passed to putHandle; null until then.
     */
    private Token handle;

    @Override
    public AccountManager getAccountManager() {
        return accountManager;
    }

    @Override
    public String clearBackups() {
        return "";
    }

    @Override
    public void deinitialize() {
    }

    @Override
    public Token getHandle() throws SessionException {
        return handle;
    }

    @Override
    public long getSize() {
        return 0;
    }

    @Override
    public PreferencesManager getPreferencesManager() {
        return preferencesManager;
    }

    @Override
    public void initialize(boolean supportsCookies, boolean useModeCookie, GlobalConfig config) {
        // Both checked failures from the first load become an IllegalStateException wrapping the
        // cause, so callers of initialize need no checked handling.
        try {
            preferencesManager.init();
        } catch (SessionException ex) {
            throw new IllegalStateException(ex);
        } catch (IOException ex2) {
            throw new IllegalStateException(ex2);
        }
    }
    
    @Override
    public void putHandle(Token handle) throws SessionException {
        this.handle = handle;
    }

    // Creates a manager without preferences or account manager.
    public ObjectStoreManager() {
        this.preferencesManager = null;
        this.accountManager = null;
    }

    public ObjectStoreManager(PreferencesStoreAPI backingStore, AccountManager accountManager) {
        this.preferencesManager = new SimplePreferencesManager(backingStore);
        this.accountManager = accountManager;
    }
}

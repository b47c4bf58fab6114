package f.g.q.j.session;

import app.account.store.AccountManager;
import app.account.store.PreferencesManager;
import app.cache.manager.SessionException;
import com.velledex.common.config.GlobalConfig;

/**
 * The object store of a session: its accounts and agent preferences.
 */
public interface SessionManager {
    /**
     * Usable only after initialize has loaded the stored objects.
     */
    AccountManager getAccountManager();

    PreferencesManager getPreferencesManager();

    /** Loads the stored objects; called once before the managers are used. */
    void initialize(boolean supportsCookies, boolean useModeCookie, GlobalConfig config);

    /**
     * Ends the use begun by initialize; the managers are not to be used after it.
     */
    void deinitialize();

    /** Removes any backup copies; returns a description of what was removed. */
    String clearBackups();

    /** The store's size in bytes. */
    long getSize();

    Token getHandle() throws SessionException;

    void putHandle(Token handle) throws SessionException;
}

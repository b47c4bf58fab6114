package app.account.store;

import account.store.Account2;
import f.g.q.j.session.Session;
import app.cache.manager.SessionException;
import app.cache.error.CacheException;
import app.cache.error.WrappedException;

import java.util.List;

public interface AccountManager {

  /**
   * Looks up an account by domain and case id.
   */
  Account2 getBy(String domain, String caseId)
      throws SessionException, WrappedException;

  /**
   * @return the account with the given uid.
   */
  Account2 getByUid(int uid) throws SessionException, WrappedException;

  /**
   * Returns the account with the given uid, reserved accounts included.
   */
  Account2 getByUidIncludingReserved(int uid) throws SessionException, WrappedException;

  /**
   * Each of these returns the account of one AccountType.
   */
  Account2 getSyncPendingAccount();

  Account2 getNonMobolizedAccount() throws WrappedException;

  Account2 getInternalUrlAccount();

  /**
   * Backs up the accounts.
   * @return whether the backup finished successfully
   */
  boolean backupAccounts();

  /**
   * Stores the accounts of the session.
   */
  void createObject(Session session) throws SessionException, CacheException;

  void updateObject(Session listener) throws SessionException, WrappedException;

  void deleteObject(Session session) throws SessionException, WrappedException;

  Session[] getAll() throws SessionException;

  /**
   * Find all enabled accounts.
   */
  List<Account2> findAllEnabled() throws SessionException;

  List<Account2> findAllIncludingReserved() throws SessionException;

  /**
   * Templates are included here.
   */
  List<Account2> getAllIncludingTemplates() throws SessionException;

  /**
   * May return several accounts for one url or domain.
   */
  Account2[] findAllByUrl(String url) throws SessionException;

  Account2[] findAllByDomain(String domain) throws SessionException;

  /**
   * Underlying account findBy method
   * @param query value to query by
   * @param key <code>AccountLookupKey</code> key to query by
   * @param caseSensitive if equality is to be determined in a case sensitive way
   */
  Account2[] findBy(String query, AccountLookupKey key, Boolean caseSensitive)
      throws SessionException;
}

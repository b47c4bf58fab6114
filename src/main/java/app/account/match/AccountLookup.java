package app.account.match;

import com.velledex.common.config.AppConfig;
import com.velledex.common.config.CacheLookupConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.net.callbacks.Headers;
import app.net.callbacks.HttpRequest;
import net.jalvovia.util.UrlUtils;
import proxy.session.store.AccountStore;
import proxy.session.store.LruAccountStore;
import proxy.session.store.MemoryAccountStore;
import account.store.Account2;
import account.store.AccountHelper;
import app.cache.key.AgentPreferences;
import app.cache2.CacheListener;
import app.cache2.UrlCache;
import app.cache.manager.SessionException;
import app.account.store.AccountLookupKey;
import app.account.store.AccountManager;
import app.prefs.Base64Util;
import app.prefs.TextUtils2;
import app.cache.error.WrappedException;
import app.logging.LoggerProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class AccountLookup implements AccountLookupApi {
   public static final Logger log = LoggerProvider.INSTANCE.loggerFactory.getLogger(AccountLookup.class.getName());
   public final AccountManager accountManager;
   public final AccountCaches caches = new AccountCaches();
   public final AccountsById accountCache = new AccountsById();
   public final Map<Integer, Boolean> accountFlags = new HashMap<>();
   public final AccountStore sessionAccounts;

   public static class AccountsById {
      public final Map<Long, Account2[]> accountsById = new HashMap<>();

      public final synchronized Account2[] getAccounts(long threadId) {
         return accountsById.get(threadId);
      }
   }

   public static class AccountCaches {
      final Map<String, Account2> userUrlCache = new HashMap<>();
      final Map<String, Account2> hostCache = new HashMap<>();
   }

   public AccountLookup(AccountManager accountManager, CacheHolder cacheHolder) {
      this.accountManager = accountManager;

      CacheLookupConfig cfg = MoboConfigInstance.get().getGlobal().getCacheLookup();
      if (cfg.isUnlimitedSessionAccounts()) {
         sessionAccounts = new MemoryAccountStore();
      } else {
         sessionAccounts = new LruAccountStore(cfg.getMaxSessionAccounts());
      }
   }

   /**
    * How usernames are matched against accounts.
    * EXACT -> Always match usernames
    * DEFAULT -> Allow null or empty usernames
    * FALLBACK -> Only accounts without a label, when a username is given
    */
   public enum MatchMode {EXACT, FALLBACK, DEFAULT}

   public static boolean isUsable(Account2 a) {
      return a.getEnabled() && a.cacheMax > 0;
   }

   public static boolean matchesMode(MatchMode matchMode, String username, Account2 acct) {
      if (matchMode == MatchMode.EXACT) {
         return Credentials.matchesUser(username != null ? username : "", acct);
      } else if (matchMode == MatchMode.FALLBACK) {
         return acct.getLabel().length() == 0 && username != null && username.length() > 0;
      } else {
         return username == null || username.equals("") || Credentials.matchesUser(username, acct);
      }
   }

   public static boolean matchesHostPort(Account2 a, URL url, AccountStore accountStore) {
      if (accountStore != null) {
         try {
            URL url1 = accountStore.getUrl(a);

            return UrlUtils.matchesHostAndPort(url1, a.getHostList(), url.getHost(), url.getPort() != -1 ? url.getPort() : url.getDefaultPort());
         } catch (WrappedException wrappedException) {
            // Fallback
         }
      }

      return UrlUtils.matchesHostPort(a.url, a.getHostList(), url.getHost(), url.getPort() != -1 ? url.getPort() : url.getDefaultPort());
   }

   public static boolean matchesHost(URL url, Account2 a, AccountStore accountStore) {
      if (accountStore != null) {
         try {
            URL uri = accountStore.getUrl(a);
            return url.getHost().endsWith(UrlUtils.getDomainSuffix(uri.getHost()));
         } catch (WrappedException wrappedException) {
            // Fallback
         }
      }

      return UrlUtils.hostMatchesDomain(url, a.url);
   }

   // Path length of the url, 0 if it can't be parsed
   private static int getPathLen(String url) {
      try {
         return new URL(url).getPath().length();
      } catch (MalformedURLException e) {
         return 0;
      }
   }

   // Both refs absent, or both present and equal ignoring case
   private static boolean refsMatch(String accountUrl, String url) {
      try {
         URL acctUrl = new URL(accountUrl);
         URL reqUrl = new URL(url);
         if (acctUrl.getRef() == null && reqUrl.getRef() == null) {
            return true;
         }
         if (acctUrl.getRef() != null && reqUrl.getRef() != null) {
            return acctUrl.getRef().equalsIgnoreCase(reqUrl.getRef());
         }
         return false;
      } catch (MalformedURLException e) {
         return false;
      }
   }

   public static Account2 findMatchingAccount(String username, String bestUrl, Account2[] accts, MatchMode matchMode, AccountStore accountStore) {
      Account2 best = null;
      int bestURLLen = 0;
      if (accts != null && bestUrl != null) {
         try {
            ArrayList<Account2> matchingAccounts = new ArrayList<>();
            boolean isSameUrl = false;
            URL url = new URL(bestUrl);

            for(Account2 a : accts) {
               // Match username and host/port
               if (isUsable(a) && matchesMode(matchMode, username, a) && matchesHostPort(a, url, accountStore)) {
                  boolean urlMatches = false;
                  if (a.getEnabled()) {
                     AppConfig config = AccountHelper.resolveAppConfig(a);
                     urlMatches = UrlUtils.matchesUrlPaths(a.url, a.getHostList(), bestUrl, config.isUrlIgnoreCase())
                           || UrlUtils.matchesUrlParts(a.url, a.getHostList(), bestUrl, config.isUrlIgnoreCase(), true, false);
                  }
                  if (!urlMatches) {
                     continue;
                  }

                  if (UrlUtils.matchesUrlAliases(a.url, a.getHostList(), bestUrl) && refsMatch(a.url, bestUrl)) {
                     // Same url and ref, use as best
                     best = a;
                     isSameUrl = true;
                     break;
                  }

                  // Prefer the longest matching path
                  final AppConfig ap = AccountHelper.resolveAppConfig(a);
                  int newLen = UrlUtils.matchesUrlPaths(a.url, a.getHostList(), bestUrl, ap.isUrlIgnoreCase()) ? getPathLen(a.url) : 0;
                  if (newLen > 0) {
                     matchingAccounts.add(a);
                  }
                  if (newLen > bestURLLen) {
                     best = a;
                     bestURLLen = newLen;
                  }
               }
            }

            if (best != null && !isSameUrl && matchingAccounts.size() > 1) {
               best = AccountUrlMatcher.selectBestUrl(url, best, matchingAccounts);
            }

            if (best == null) {
               // Check for subdomains...
               for(Account2 a : accts) {
                  // Match host/port
                  if (isUsable(a) && AccountHelper.resolveAppConfig(a).getIncludeSubdomains() && matchesMode(matchMode, username, a) && !matchesHostPort(a, url, accountStore)) {
                     if (matchesHost(url, a, accountStore)) {
                        best = a;
                        break;
                     }
                  }
               }
            }

            if (best == null) {
               // Check for accounts whose match config allows host/port matches
               for(Account2 a : accts) {
                  try {
                     // Match host/port
                     if (isUsable(a) &&
                           AccountHelper.resolveAppConfig(a).getCache().getAccountMatchConfig(a, AccountHelper.resolveAppConfig(a).isUrlIgnoreCase(), bestUrl, null, null).getHostPort()
                           && matchesMode(matchMode, username, a) && matchesHostPort(a, url, accountStore)) {
                        best = a;
                     }
                  } catch(WrappedException we) {
                     // Skip accounts whose match config can't be resolved
                  }
               }

            }
         } catch (MalformedURLException ex2) {
            // Invalid url, no match
         }
      }

      return best;
   }

   public static Account2 findBestAccount(String username, String bestUrl, Account2[] accts, AccountCaches caches, AgentPreferences cfg, final AccountStore accountStore) {
      Account2 best = findMatchingAccount(username, bestUrl, accts, MatchMode.EXACT, accountStore);
      if (best == null) {
         // Fall back to accounts without a label if enabled for this mode
         final GlobalConfig globalCfg = MoboConfigInstance.get().getGlobal();
         boolean checkLabel = cfg.offline ? globalCfg.isAccountFallbackOfflineEnabled() : globalCfg.isAccountFallbackOnlineOnly();
         if (checkLabel) {
            best = findMatchingAccount(username, bestUrl, accts, MatchMode.FALLBACK, accountStore);
         }
      }
      if (best == null) {
         best = findMatchingAccount(username, bestUrl, accts, MatchMode.DEFAULT, accountStore);
      }

      return best;
   }

   public synchronized boolean enableAccount(final Account2 acct, boolean cacheRequest) {
      Boolean existingValue = accountFlags.get(acct.accountId);

      if (existingValue == null || cacheRequest) {
         existingValue = true;
         accountFlags.put(acct.accountId, existingValue);
      }

      return existingValue;
   }

   public Account2 getAccount(final long threadId, String username, String url, HttpRequest req,
                              boolean cacheRequest, boolean proxyMode, UrlCache urlCache, AgentPreferences agentPreferences, CacheListener callback)
         throws SessionException {
      Account2 newAccount = findAccountInternal(threadId, username, url, req, cacheRequest, proxyMode, urlCache, agentPreferences, callback, null);

      if (newAccount == null && sessionAccounts.isHostCached(url)) {
         // No accounts found, but there are accounts for this host in session
         // See if any of the session accounts match
         Account2[] sarray = accountManager.findAllByDomain(url);
         if (sarray != null) {
            newAccount = findAccountInternal(threadId, username, url, req, cacheRequest, proxyMode, urlCache, agentPreferences, callback, sarray);
            if (newAccount != null) {
               sessionAccounts.addAccount(newAccount);
            }
         }
      }

      if (newAccount != null) {
         sessionAccounts.removeAccount(newAccount);
      }
      return newAccount;
   }

   public static Account2 findByDomain(URL mostRecentURL, Account2[] accounts, AccountStore accountStore) {
      for (Account2 account : accounts) {
         if (account.cacheMax > 0 && matchesHost(mostRecentURL, account, accountStore)) {
            return account;
         }
      }

      return null;
   }

   /**
    * Finds the best matching account for the url, falling back to the referer
    * and then to the active account.
    */
   public final Account2 findAccountInternal(final long threadId, String username, String url, HttpRequest req,
                                        boolean cacheRequest, boolean proxyMode, UrlCache urlCache, AgentPreferences agentPreferences, CacheListener callback, Account2[] allAccounts) throws SessionException {
      AccountStore accountStore;
      Account2[] accts = allAccounts;
      if (accts != null) {
         // Accounts given by the caller
         accountStore = null;
      } else if (sessionAccounts.getAccounts() != null) {
         accts = sessionAccounts.getAccounts();
         accountStore = sessionAccounts;
      } else {
         accountStore = null;
         accts = accountCache.getAccounts(threadId);
      }

      if (proxyMode) {
         if (log.isDebugEnabled()) {
            log.debug("Refreshing accounts for url: " + url);
         }
         accts = refreshAccounts();
      }

      if (MoboConfigInstance.get().getGlobal().isDomainAccountMatchMode()) {
         // Match accounts by domain only, then by the referer's domain
         Account2 account = null;
         try {
            if (accts != null && accts.length > 0) {
               account = findByDomain(new URL(url), accts, accountStore);
               if (account == null && req != null && req.headers != null) {
                  String referer = req.headers.getFirstValue(Headers.HeaderName.REFERER);
                  account = findByDomain(new URL(referer), accts, accountStore);
               }
            }
         } catch (MalformedURLException ex) {
         }
         return account;
      }

      Account2 acct = findBestAccount(username, url, accts, caches, agentPreferences, accountStore);
      if (acct == null && req != null) {
         Headers h = req.headers;
         if (h != null) {
            String referer = h.getFirstValue(Headers.HeaderName.REFERER);
            if (referer != null) {
               acct = findBestAccount(username, referer, accts, caches, agentPreferences, accountStore);
            }
         }
      }

      if (acct != null && req != null) {
         if (urlCache.contains(url, req.getBytes2() != null && req.getBytes2().length > 0)) {
            ActiveAccount aa = ActiveAccount.getInstance();
            synchronized (aa) {
               aa.activeAccount = acct;
            }
            log.warn("getBestMatch: for url=" + url + " setting activeAccount=" + acct.toString());
         }

      } else {
         ActiveAccount aa = ActiveAccount.getInstance();
         Account2 newAcct;
         synchronized (aa) {
            newAcct = aa.activeAccount;
         }
         if (acct == null && newAcct != null && enableAccount(newAcct, cacheRequest)) {
            log.warn("getBestMatch: for url=" + url + " using activeAccount=" + newAcct.toString());
            if (callback != null) {
               callback.onActiveAccountUsed(url);
            }
            acct = newAcct;

         }
      }
      return acct;
   }

   public Account2 getAccountOrThrow(String username, String url, AgentPreferences agentPreferences) throws SessionException, WrappedException {
      Account2 acct = findBestAccount(username, url, sessionAccounts.getAccounts() != null ? sessionAccounts.getAccounts() : accountManager.findAllByUrl(url), caches, agentPreferences, null);
      if (acct == null) {
         // Check for matching host/port
         acct = findBestAccount(username, url, accountManager.findAllByDomain(url), caches, agentPreferences, null);
      }

      if (acct == null) {
         throw new WrappedException("Unable to find account for username = " + username + " url = " + url);
      }

      return acct;
   }

   public Account2[] findAllForUrl(String urlString) throws SessionException {
      // Try url only match
      Account2[] accts = accountManager.findBy(urlString, null, true);
      if (accts == null || accts.length == 0) {
         // See if there are any matching accounts
         try {
            URL url = new URL(urlString);
            Account2[] hostAccts = accountManager.findBy(null, new AccountLookupKey(url.getHost(), url.getPort()), true);
            if (hostAccts != null) {
               LinkedList<Account2> matches = new LinkedList<>();
               for (Account2 acct : hostAccts) {
                  if (AccountHelper.resolveAppConfig(acct).getCache().getAccountMatchConfig(acct, AccountHelper.resolveAppConfig(acct).isUrlIgnoreCase(), urlString, null, null).getHostPort()) {
                     matches.add(acct);
                  }
               }
               accts = matches.toArray(new Account2[matches.size()]);
            }
         } catch (MalformedURLException | WrappedException ex) {
            // Ignore malformed urls etc.
         }
      }

      if (log.isDebugEnabled()) {
         log.debug("accts.length = " + ((accts != null) ? accts.length : 0));
      }

      return accts;
   }

   public synchronized Account2[] refreshAccounts() throws SessionException {
      sessionAccounts.setAccounts((Account2[]) accountManager.getAll());
      accountFlags.clear();
      return sessionAccounts.getAccounts();
   }

   public void fixAccountPassword(Account2 account, String prevUsername, String currentPassword, AgentPreferences agentPreferences, AccountRegistry registry) {
      // Select accounts to be updated
      List<Account2> accountsToFix = new ArrayList<>();
      synchronized (accountCache) {
         for (Account2[] accounts : accountCache.accountsById.values()) {
            for (Account2 a : accounts) {
               if (Credentials.needsPassword(account, a, prevUsername, currentPassword)) {
                  accountsToFix.add(a);
               }
            }
         }
      }

      final List<Account2> accountsToFixFinal = sessionAccounts.filterAccounts(accountsToFix, account, prevUsername, currentPassword);
      if (agentPreferences != null && accountsToFixFinal != null) {
         try {
            for (Account2 acc : accountsToFixFinal) {
               synchronized (agentPreferences) {
               }
               acc.certificate = Base64Util.encode(currentPassword.getBytes(TextUtils2.UTF8));
               log.warn("Fixing password for acct: " + acc);
               accountManager.updateObject(acc);
            }
         } catch (SessionException e) {
            log.warn("AccountManagerLookup.fixAccountPassword", e);
         } catch (WrappedException e) {
            log.warn("AccountManagerLookup.fixAccountPassword", e);
         }
      }
      synchronized (registry.accounts) {
         registry.accounts.add(account);
      }
   }

}

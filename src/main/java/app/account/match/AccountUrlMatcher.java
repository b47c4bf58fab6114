package app.account.match;

import com.velledex.common.config.AppConfig;

import net.jalvovia.util.UrlUtils;
import account.store.Account2;
import account.store.AccountHelper;
import app.cache.error.WrappedException;
import app.logging.LoggerProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;

/**
 * Ranks several path-matching accounts for one URL.
 */
public class AccountUrlMatcher {
   public static final Logger log = LoggerProvider.INSTANCE.loggerFactory.getLogger(AccountUrlMatcher.class.getName());

   /**
    * Select the most exact match from the list of accounts for the specified URL.
    *
    * @return most exact match.
    */
   public static Account2 selectBestUrl(URL url, Account2 alias, List<Account2> accounts) {
      // Case sensitivity comes from alias's config and applies to every candidate. alias is
      // returned when no stage picks another.
      final AppConfig ap = AccountHelper.resolveAppConfig(alias);
      boolean urlIgnoreCase = ap.isUrlIgnoreCase();
      List<Account2> pathMatches = new ArrayList<>();
      for (Account2 account : accounts) {
         try {
            if (stringsMatch(new URL(account.url).getPath(), url.getPath(), urlIgnoreCase)) {
               pathMatches.add(account);
            }
         } catch (MalformedURLException ex) {
            log.warn("Error parsing url: " + account.url, ex);
         }
      }

      // No equal path: pick the account whose path is the closest ancestor of the request path.
      if (pathMatches.isEmpty()) {
         // Find the account path reached with the fewest parent steps
         int bestPathLength = Integer.MAX_VALUE;
         urlIgnoreCase = ap.isUrlIgnoreCase();
         for (Account2 account : accounts) {
            try {
               String accountUrlPath = new URL(account.url).getPath();
               // Root would be an ancestor of every path.
               if (accountUrlPath.equals("/")) {
                  // Skip root paths
                  continue;
               }
               String urlPath = url.getPath();
               if (urlIgnoreCase) {
                  urlPath = urlPath.toLowerCase(Locale.ENGLISH);
                  accountUrlPath = accountUrlPath.toLowerCase(Locale.ENGLISH);
               }
               // A plain string prefix check first; the parent walk then checks equality at each
               // level.
               if (urlPath.startsWith(accountUrlPath)) {
                  URL testUrl = url;
                  // levels - number of parent steps taken
                  int levels = 0;
                  // maxLevels - limit the number of parents to scan
                  int maxLevels = 2048;
                  while (levels < maxLevels) {
                     if (stringsMatch(accountUrlPath, testUrl.getPath(), urlIgnoreCase)) {
                        // Fewer steps wins; on a tie the earlier account is kept.
                        if (levels < bestPathLength) {
                           alias = account;
                           bestPathLength = levels;
                        }
                        break;
                     }
                     // Step up to the parent url
                     try {
                        testUrl = UrlUtils.getParentUrl(testUrl);
                        levels++;
                     } catch (WrappedException ex) {
                        break;
                     }
                  }
               }
            } catch (MalformedURLException ex) {
               log.warn("Invalid url: " + account.url);
            }
         }
      }
      // Equal paths: narrow by file (path plus query), then by pattern, ref or query.
      if (!pathMatches.isEmpty()) {
         urlIgnoreCase = ap.isUrlIgnoreCase();
         List<Account2> fileMatches = new ArrayList<>();
         for (Account2 account : pathMatches) {
            try {
               if (stringsMatch(new URL(account.url).getFile(), url.getFile(), urlIgnoreCase)) {
                  fileMatches.add(account);
               }
            } catch (MalformedURLException ex) {
               log.warn("Error parsing url: " + account.url, ex);
            }
         }

         if (!fileMatches.isEmpty()) {
            // Filter by simple pattern or ref
            boolean urlIgnoreCase2 = ap.isUrlIgnoreCase();
            List<Account2> simpleMatches = new ArrayList<>();
            for (Account2 account : fileMatches) {
               if (UrlUtils.matchesUrlSimple(url.toString(), account.url)) {
                  simpleMatches.add(account);
               }
            }
            if (!simpleMatches.isEmpty()) {
               // The first pattern match wins.
               alias = simpleMatches.get(0);
            } else {
               Account2 partialAlias = null;
                  for (Account2 account : fileMatches) {
                     try {
                        String acctref = new URL(account.url).getRef();
                        // The first ref-less account is kept as a fallback when the request has a
                        // ref.
                        if (partialAlias == null && acctref == null && url.getRef() != null) {
                           partialAlias = account;
                        }
                        // Two null refs count as equal, so a ref-less account matches a ref-less
                        // request.
                        if (stringsMatch(acctref, url.getRef(), urlIgnoreCase2)) {
                           return account;
                        }
                     } catch (MalformedURLException ex) {
                        log.warn("Error parsing url: " + account.url, ex);
                     }
                  }
               alias = partialAlias != null ? partialAlias : alias;
            }
         } else {
            // Filter by query
            boolean urlIgnoreCase2 = ap.isUrlIgnoreCase();
            Account2 partialAlias = null;
            for (Account2 account : pathMatches) {
               try {
                  String acctquery = new URL(account.url).getQuery();
                  if (partialAlias == null && acctquery == null && url.getQuery() != null) {
                     partialAlias = account;
                  }
                  if (stringsMatch(acctquery, url.getQuery(), urlIgnoreCase2)) {
                     return account;
                  }
               } catch (MalformedURLException ex) {
                  log.warn("Error parsing url: " + account.url, ex);
               }
            }
            alias = partialAlias != null ? partialAlias : alias;
         }
      }
      return alias;
   }

   /**
    * Two nulls match; a single null never does.
    */
   public static boolean stringsMatch(String str1, String str2, boolean ignoreCase){
      if (str1 == null && str2 == null) {
         return true;
      }

      if (str1 == null || str2 == null){
         return false;
      }

      if (ignoreCase){
         return str1.equalsIgnoreCase(str2);
      } else {
         return str1.equals(str2);
      }
   }
}

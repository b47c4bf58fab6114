/*
 * Returns the user's accounts as a JSON list. handle takes the accounts cached for the current
 * thread in the AccountLookup, refreshing them when none are cached, and passes a copy to
 * buildAccountsJson. buildAccountsJson keeps enabled accounts and asks isMatchFor whether each one
 * is selected. isMatchFor fills cachedAccounts once, under this handler's lock, with the accounts
 * matching the request's page_source parameter. Any exception ends in a canned not-found response.
 */
package app.bandwidth;

import app.account.match.AccountException;
import app.account.match.AccountLookup;
import app.account.match.AccountLookupApi;
import account.store.Account2;
import app.cache.key.AgentPreferences;
import app.cache.manager.SessionException;
import app.cache.CacheUtil;
import app.response.canned.CannedResponse;
import app.cache.stats.CacheStats;
import f.g.k.opencache.OpenCacheRequest;
import app.extender.AppExtender;
import app.cache.error.WrappedException;
import app.logging.LoggerProvider;
import com.shared.base.common.core.internal.response.ResponseHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Handles a request for a list of the user's accounts.
 */
public class AccountsHandler extends RequestHandler {

	public final static Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(AccountsHandler.class.getSimpleName());
	/**
	 * Accounts matching the page_source parameter, filled by the first isMatchFor call and reused
	 * afterwards; while it is empty, every candidate is reported as selected.
	 */
	public Account2[] cachedAccounts;

	public AccountsHandler(final OpenCacheRequest request, final AppExtender context, final HandlerContext env, final String filePath) {
		super(request, context, env);
	};

	@Override
	public Response2 handle(final CacheStats cacheStats, final Account2 account, final AgentPreferences agentPreferences) throws FileNotFoundException,
			IOException, AccountException {
		try {
			/* Retrieve candidate accounts */
			final AccountLookupApi accountLookupApi = environment.getHttpClient();
			// The context's client must be an AccountLookup; any other implementation throws
			// ClassCastException, which the catch below turns into not-found.
			AccountLookup accountLookup = (AccountLookup)accountLookupApi;
			// Looked up by the current thread's ID; a null result triggers refreshAccounts, and if
			// that also gives null the list stays empty.
			Account2[] candidates = accountLookup.accountCache.getAccounts(Thread.currentThread().getId());
			if (candidates == null) {
				candidates = accountLookup.refreshAccounts();
			}

			LinkedList<Account2> filteredList = new LinkedList<Account2>();
			if (candidates != null) {
				for(Account2 candidate : candidates) {
					filteredList.add(candidate);
				}
			}

			String jsonList = buildAccountsJson(filteredList, agentPreferences);

			Response2 resp = CacheUtil.buildLocalResponse(request, jsonList, agentPreferences, environment.getCache().version, environment.getIndex());

			return resp;

		} catch(Exception th) {
			// An empty or all-disabled list makes buildAccountsJson throw WrappedException; that
			// expected case produces not-found without a log entry.
			if(!(th instanceof WrappedException)) {
				logger.warn("Error retrieving accounts", th);
			}

			Response2 notFound = new Response2(request, true);
			notFound.setNotFound(true);

			ResponseHelper.writeCannedResponse(null, notFound, CannedResponse.CANNED_RESPONSE_NOTFOUND, request.url, environment, agentPreferences);

			return notFound;
		}
	}

	/**
	 * Builds {"items":[...]} from enabled accounts only. Display names and URLs are escaped as
	 * JSON string content. Throws WrappedException when
	 * no account is enabled.
	 */
	public final String buildAccountsJson(List<Account2> accounts, AgentPreferences agentPreferences) throws WrappedException {
		StringBuilder sb = new StringBuilder();
		for (Account2 account : accounts) {

			if(!account.getEnabled())
				continue;

			sb.append("{\"uid\": \"");
			sb.append(account.accountId);
			sb.append("\",");

			sb.append("\"site_name\": \"");
			sb.append(escapeJson(account.getDisplayName()));
			sb.append("\",");

			sb.append("\"site_url\": \"");
			sb.append(escapeJson(account.url));
			sb.append("\",");

			sb.append("\"selected\": \"");
			sb.append(isMatchFor(account) ? "1" : "0");
			sb.append("\"},");
		}

		// Every entry ends in "},", so the last character is a trailing comma to drop, and an
		// empty builder means no enabled account. For two enabled accounts the result is
		// {"items":[{...},{...}]}.
		if (sb.length() > 0) {
			sb.setLength(sb.length() - 1);
		} else {
			throw new WrappedException("No accounts");
		}

		sb.insert(0, "{\"items\":[");
		sb.append("]}");

		return sb.toString();
	}

	private static String escapeJson(Object value) {
		String s = String.valueOf(value);
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\') {
				out.append('\\').append(c);
			} else if (c < 0x20) {
				out.append(String.format("\\u%04x", (int) c));
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}


	private boolean isMatchFor(Account2 candidate) {
		synchronized (this) {
			// The field is set to an empty array before the lookup, so a missing parameter or a
			// failed lookup leaves it empty and the lookup is not tried again on this handler.
			if (cachedAccounts == null) {
				cachedAccounts = new Account2[]{};
				try {
					final URL url = new URL(request.url);
					HandlerContext env = environment;
					final Map<String, String> pairs = parseQuery(url.getQuery());
					final String pageSource = URLDecoder.decode(pairs.get("page_source"), Charset.defaultCharset().name());
					AccountLookup accountLookup = (AccountLookup) env.getHttpClient();
					cachedAccounts = accountLookup.findAllForUrl(pageSource);
				} catch (UnsupportedEncodingException e) {
					// no usable page source: keep the empty list
				} catch (MalformedURLException e) {
					logger.warn("Invalid url: " + request.url);
				} catch (NullPointerException e) {
					// no page source given: keep the empty list
				} catch (SessionException e) {
					logger.error("Error retrieving accounts", e);
				}
			}
			// Only a non-empty match list restricts selection; then a candidate is selected only
			// if it equals one of the matched accounts.
			if (cachedAccounts.length > 0) {
				for(Account2 cached : cachedAccounts) {
					if (cached.equals(candidate)) {
						return true;
					}
				}
				return false;
			}
		}

		// Reached when nothing matched the page source, so the candidate counts as selected.
		return true;

	}
}

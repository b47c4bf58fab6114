/*
 * Decides whether a non-GET request is one whose response may be cached, using the account's app
 * config rules.
 */
package app.cache;

import com.velledex.common.config.AppConfig;

import org.slf4j.Logger;

import account.store.Account2;
import account.store.AccountHelper;
import app.logging.LoggerProvider;
import app.net.callbacks.HttpRequest;

public class CannedPostMatcher {
	
	public final static Logger log =
		LoggerProvider.INSTANCE.loggerFactory.getLogger(CannedPostMatcher.class.getName());
	/**
	 * Returns true only when the method is not exactly "GET" and the config matches the URL, full
	 * request text and user agent.
	 */
	public static boolean isCannedPost (Account2 account, String url, HttpRequest request, String userAgent) {

		AppConfig appConfig = AccountHelper.resolveAppConfig(account);

		boolean rval = false;
		// The method comparison is case-sensitive, so a lowercase "get" is treated as a non-GET
		// request.
		if (!request.requestLine.method.equals("GET") && appConfig.isCannedPost(url, request.toString(), userAgent)) {
			log.debug("Request is cannable, method = " + request.requestLine.method + " url = " + url + " headers = " + request.toString());
			rval = true;
		}
		return rval;
	}
}

package app.cache;

import app.cache.manager.SessionException;
import account.store.Account2;
import account.store.AccountHelper;
import app.cache.error.WrappedException;
import app.logging.LoggerProvider;
import app.net.callbacks.Headers;
import app.net.callbacks.HttpMessage;
import app.net.callbacks.HttpResponse;

import com.velledex.common.config.CacheConfig;

import java.text.ParseException;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;

/**
 * This response implements filtering logic to transform a response to modify
 * headers that should not be cached in a way that makes things work better for
 * mobile request
 * 
 */
public class FilteredCacheResponse extends HttpResponse {
	public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(FilteredCacheResponse.class.getName());

	public final Account2 request;

	public FilteredCacheResponse(Account2 request, String rawResponseText) throws ParseException, SessionException, WrappedException {
		super(rawResponseText, HttpMessage.ASCII_CHARSET);
		this.request = request;

		try {
			// A missing cache configuration surfaces as WrappedException and skips cookie
			// filtering only.
			CacheConfig cache = AccountHelper.resolveAppConfig(request).getCache();
			if (cache.getExcludeSetCookies() != null) {
				this.filterSetCookies(cache);
			}
		} catch (WrappedException ignore) {
			// no cache configuration => nothing to filter
		}

		CacheControlParser cacheControl = new CacheControlParser(this);
		try {
			List<String> noCacheFields = cacheControl.noCacheFields;
			if (noCacheFields == null) {
				// Thrown only to jump to the catch below, so a null list means no fields are
				// removed.
				throw new WrappedException("No no-cache fields set");
			}
			for (String fieldName : noCacheFields) {
				// Runs after cookie filtering, so a no-cache field naming Set-Cookie removes all
				// remaining cookies.
				this.headers.removeByName(fieldName, true);
			}
		} catch (WrappedException ignore) {
			// there were no no-cache fields => do nothing
		}
	}

	/**
	 * Removes excluded cookies through the iterator, so they are dropped only if the returned list
	 * is the live header list.
	 */
	public final void filterSetCookies(CacheConfig cache) {
		Headers headers = this.headers;
		if (headers != null) {
			List<String> setCookies = headers.getValues(Headers.HeaderName.SET_COOKIE);
			if (setCookies != null) {
				Iterator<String> setIter = setCookies.iterator();
				while (setIter.hasNext()) {
					String cookie = setIter.next();
					logger.debug("Examining Set-Cookie: " + cookie);
					if (cache.isSetCookieExcluded(cookie)) {
						// excluded cookie: remove it from the list of set-cookie directives
						logger.debug("Filtered out Set-Cookie: " + cookie);
						setIter.remove();
					}
				}
			}
		}

	}

}

/*
 * Answers an account-match query by reading a url parameter from the request's query string. It
 * asks the handler context whether any account matches that URL and returns the text true or false
 * as a locally built response. handle runs getTargetUrl and then checkAccount. Any failure on the
 * way, including a URL with no match, becomes a canned not-found response.
 */
package app.bandwidth;

import app.account.match.AccountException;
import account.store.Account2;
import app.cache.key.AgentPreferences;
import app.cache.manager.SessionException;
import app.cache.CacheUtil;
import app.response.canned.CannedResponse;
import app.cache.stats.CacheStats;
import app.extender.AppExtender;
import f.g.k.opencache.OpenCacheRequest;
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

import org.slf4j.Logger;

public class AccountMatchHandler extends RequestHandler {

	public final static Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(AccountMatchHandler.class.getSimpleName());

	public AccountMatchHandler(final OpenCacheRequest request, final AppExtender context, final HandlerContext env, final String filePath) {
		super(request, context, env);
	}

	@Override
	public Response2 handle(final CacheStats cacheStats, final Account2 account, final AgentPreferences agentPreferences) throws FileNotFoundException,
			IOException, AccountException {
		Response2 response;
		try {
			final String targetUrl = getTargetUrl();
			final String content = checkAccount(targetUrl);
			response = CacheUtil.buildLocalResponse(request, content, agentPreferences, environment.getCache().version, environment.getIndex());

		} catch (Throwable e) {

			// WrappedException marks the expected cases, a missing url parameter or no matching
			// account, so they are logged at info; any other throwable is logged as a warning with
			// its stack trace.
			if (e instanceof WrappedException) {
				logger.info("URL not mobolized, url=" + this.request.url);
			} else {
				logger.warn("Error handling request, url=" + this.request.url, e);
			}

			Response2 notFound = new Response2(request, true);
			notFound.setNotFound(true);

			ResponseHelper.writeCannedResponse(null, notFound, CannedResponse.CANNED_RESPONSE_NOTFOUND, request.url, environment, agentPreferences);
			response = notFound;
		}
		return response;
	}

	public final String checkAccount(String targetUrl) throws FileNotFoundException, SessionException, WrappedException {
		// One-element array used as an out-parameter for createResponse; whatever it leaves in
		// element 0 becomes the returned text, true or false.
		final boolean[] matchResult = {false};
		final Object cr = environment.createResponse(targetUrl, null, null, matchResult, null, null, null);
		// A null result means no account matched, and the WrappedException makes handle answer
		// not-found instead of returning false.
		if (cr == null) {
			throw new WrappedException("No account match for URL=" + targetUrl);
		}
		return Boolean.valueOf(matchResult[0]).toString();
	}

	public final String getTargetUrl() throws MalformedURLException, WrappedException, UnsupportedEncodingException {
		final URL url = new URL(request.url);
		try {
			final Map<String, String> pairs = parseQuery(url.getQuery());
			return URLDecoder.decode(pairs.get("url"), Charset.defaultCharset().name());
		} catch (NullPointerException e) {
			throw new WrappedException("url not found, url=" + this.request.url);
		}
	}

}

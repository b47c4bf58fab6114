/*
 * Answers each request with a canned response built by CacheUtil.buildCannedResponse, passing no
 * account.
 */
package app.bandwidth;

import app.account.match.AccountException;
import account.store.Account2;
import app.cache.key.AgentPreferences;
import app.cache.CacheUtil;
import app.cache.stats.CacheStats;
import app.extender.AppExtender;
import f.g.k.opencache.OpenCacheRequest;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class FallbackHandler extends RequestHandler {

	public FallbackHandler(final OpenCacheRequest request, final AppExtender context, final HandlerContext env, final String filePath) {
		super(request, context, env);
	};

	@Override
	public Response2 handle(final CacheStats cacheStats, final Account2 account, final AgentPreferences agentPreferences) throws FileNotFoundException,
			IOException, AccountException {

		try {
			return CacheUtil.buildCannedResponse(request, null, environment, agentPreferences);
		} catch (MalformedURLException e) {
			// A malformed request URL is rethrown as FileNotFoundException whose message carries
			// the URL.
			throw new FileNotFoundException("Bad URL: " + request.url);
		}
	}
}

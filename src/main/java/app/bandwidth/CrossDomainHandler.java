/*
 * Answers cross-domain access-rule requests. It asks the global configuration's cross-domain
 * settings for a response to the request URL and headers, passing the account ID of the account
 * manager's sync-pending account. That HTTP response is wrapped with CacheUtil.buildResponse.
 * Every throwable along the way, including a null config or account, is caught and answered with a
 * canned not-found response.
 */
package app.bandwidth;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.account.match.AccountException;
import account.store.Account2;
import app.cache.key.AgentPreferences;
import app.cache.CacheUtil;
import app.response.canned.CannedResponse;
import app.cache.stats.CacheStats;
import app.extender.AppExtender;
import f.g.k.opencache.OpenCacheRequest;
import app.net.callbacks.HttpResponse;
import app.cache.error.WrappedException;
import app.logging.LoggerProvider;
import com.shared.base.common.core.internal.response.ResponseHelper;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.slf4j.Logger;

/**
 * Returns cross domain access rules for the req'ed web service
 *
 */
public class CrossDomainHandler extends RequestHandler {

	public final static Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(CrossDomainHandler.class.getName());

	public CrossDomainHandler(final OpenCacheRequest request, final AppExtender context, final HandlerContext env, final String filePath) {
		super(request, context, env);
	};

	@Override
	public Response2 handle(final CacheStats cacheStats, final Account2 account, final AgentPreferences agentPreferences) throws FileNotFoundException,
			IOException, AccountException {

		final Response2 resp;
		try {
			final GlobalConfig config = MoboConfigInstance.get().getGlobal();

			HttpResponse body =
					config.getCrossDomain().getResponse(request.url, request.header, environment.getAccountManager().getSyncPendingAccount().accountId);
			resp = CacheUtil.buildResponse(request, body, agentPreferences, environment.getCache().version, environment.getIndex());

		} catch(Throwable th) {
			// WrappedException is logged at info without a stack trace; any other throwable,
			// runtime errors included, is logged as a warning with its trace.
			if(th instanceof WrappedException) {
				logger.info("URL not mobolized, url=" + this.request.url);
			} else {
				logger.warn("Error handling request, url=" + this.request.url, th);
			}

			// A not-found response with allowed set to true, which then receives the canned
			// not-found body.
			Response2 notFound = new Response2(request, true);
			notFound.setNotFound(true);

			ResponseHelper.writeCannedResponse(null, notFound, CannedResponse.CANNED_RESPONSE_NOTFOUND, request.url, environment, agentPreferences);

			return notFound;
		}

		return resp;
	}
}

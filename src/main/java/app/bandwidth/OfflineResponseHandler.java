package app.bandwidth;

import com.velledex.common.config.AppConfig;
import com.velledex.common.config.CacheResponseConfig;

import app.account.match.AccountException;
import app.account.match.AccountLookup;
import app.account.match.AccountLookupApi;
import account.store.Account2;
import app.cache.key.AgentPreferences;
import app.response.canned.CannedResponse;
import f.g.k.opencache.OpenCacheRequest;
import app.cache.stats.CacheStats;
import app.extender.AppExtender;
import app.cache.error.WrappedException;
import app.logging.LoggerProvider;
import com.shared.base.common.core.internal.response.ResponseHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;

import org.slf4j.Logger;

/**
 * Serves the offline response configured for a URL in place of a live fetch.
 */
public class OfflineResponseHandler extends RequestHandler {

	public final static Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(OfflineResponseHandler.class.getName());

	public final CacheResponseConfig offlineResponse;

	/**
	 * Create OfflineResponseHandler ready for use.
	 */
	public OfflineResponseHandler(
			OpenCacheRequest request,
			AppExtender environment,
			HandlerContext context,
			CacheResponseConfig response) {

		super(request, environment, context);
		this.offlineResponse = response;
	}

	/**
	 * Creates a handler that delivers the offline response configured for a GET request.
	 *
	 * @param skipOfflineResponses
	 *         if true, no handler is created
	 * @param config
	 *         configuration to use for finding the offline response
	 * @param request
	 *         request object with information about the original request
	 * @param context
	 *         context
	 * @param env
	 *         environment
	 * @return a handler ready to deliver the offline response
	 * @throws WrappedException
	 *         if offline responses are skipped or none is configured
	 */
	public static RequestHandler create(
			final boolean skipOfflineResponses,
			final AppConfig config,
			final OpenCacheRequest request,
			final HandlerContext context,
			final AppExtender env) throws WrappedException {

		// Only GET requests may get an offline response, and only when the caller does not skip
		// them.
		if(!skipOfflineResponses && request.header.requestLine.method.equals("GET")) {

			// If configured, our offline response can come from an offline mod on a GET
			CacheResponseConfig modResponse = config.getCache().getGetConfig(
					config.isUrlIgnoreCase(),
					request.url,
					request.header.getHeaders()).getOfflineResponse();

			if(modResponse != null) {
				return new OfflineResponseHandler(request, env, context, modResponse);
			}
		}

		// Reached both when skipped and when nothing is configured; callers tell the two apart
		// only by the message.
		throw new WrappedException("No offline response configured for url=" + request.url);
	}

	@Override
	public Response2 handle(final CacheStats stats, final Account2 account, final AgentPreferences agentPreferences) throws FileNotFoundException,
			IOException, AccountException {

		// Logged at error level on every use, so each offline delivery shows in error logs.
		logger.error("Offline response configured for URL: " + request.url);

		AccountLookupApi accountLookup = environment.getHttpClient();
		// Whether the account is used depends on the lookup and on the cache being enabled; the
		// flag goes into the response's allowed field.
		boolean usingAccount = ((AccountLookup)accountLookup).enableAccount(account, environment.getCache().enabled);
		final Response2 response = new Response2(request, usingAccount);

		try {
			ResponseHelper.writeResponse(account, response,
					offlineResponse.getResponse(request.url, request.header, account.accountId),
					request.url, agentPreferences,
						environment.getCache().version,
							environment.getIndex());

		} catch (ParseException e) {

			logger.error("Error creating offline response: url=" + request.url, e);
			ResponseHelper.writeCannedResponse(account, response, CannedResponse.CANNED_RESPONSE_NOTFOUND, request.url, environment, agentPreferences);
		}

		return response;
	}

}

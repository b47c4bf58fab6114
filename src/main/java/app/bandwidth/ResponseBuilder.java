/*
 * Builds stubbed responses for intercepted requests and looks up the remote configuration entries
 * that describe them. The two lookup methods ask the global configuration for a stub config
 * matching the request's URL, headers and body, and return null when that lookup throws a
 * WrappedException. buildResponse takes such a config and writes its response into a new not-found
 * response object. It writes a canned not-found body instead when the config has no response or
 * parsing fails.
 */
package app.bandwidth;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.RequestResponseConfig;

import f.g.k.opencache.OpenCacheRequest;
import app.cache.error.WrappedException;
import app.cache.key.AgentPreferences;
import app.response.canned.CannedResponse;
import com.shared.base.common.core.internal.response.ResponseHelper;

import java.text.ParseException;

/**
 * Helper methods for building stubbed responses
 */
public class ResponseBuilder {
    /**
     * Always starts as a not-found response, so with no configured response or a parse failure the
     * caller gets the canned NotFound body.
     */
    public static Response2 buildResponse(OpenCacheRequest openRequest, RequestResponseConfig config, HandlerContext connection, AgentPreferences session) {
        Response2 response = new Response2(openRequest, true);
        response.notFound = true;
        if (config.getResponse() != null) {
            try {
                // The configured body is generated from the request URL and header plus the id of
                // the account manager's sync-pending account, then written along with the cache
                // version and index held by the connection.
                ResponseHelper.writeResponse(null, response,
                        config.getResponse().getResponse(openRequest.url, openRequest.header, connection.getAccountManager().getSyncPendingAccount().accountId),
                        openRequest.url, session, connection.getCache().version, connection.getIndex());
            } catch (ParseException e) {
                // This is the same canned body as the unconfigured branch, so a parse failure and
                // a missing response look alike to the caller.
                ResponseHelper.writeCannedResponse(null, response, CannedResponse.CANNED_RESPONSE_NOTFOUND, openRequest.url, connection, session);
            }
        } else {
            ResponseHelper.writeCannedResponse(null, response, CannedResponse.CANNED_RESPONSE_NOTFOUND, openRequest.url, connection, session);
        }
        return response;
    }

    public static RequestResponseConfig getCanaryStubConfig(OpenCacheRequest openRequest) {
        try {
            return MoboConfigInstance.get().getGlobal().getChromeDataCompressionProxyCanaryStubConfig(true, openRequest.url, openRequest.header.getHeaders(), openRequest.header.getBodyString());
        } catch (WrappedException e) {
            return null;
        }
    }

    public static RequestResponseConfig getStubRequestConfig(OpenCacheRequest openRequest) {
        try {
            return MoboConfigInstance.get().getGlobal().getStubbedRequestConfig(true, openRequest.url, openRequest.header.getHeaders(), openRequest.header.getBodyString());
        } catch (WrappedException e) {
            return null;
        }
    }
}

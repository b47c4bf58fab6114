package com.shared.base.common.core.internal.response;

import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.text.ParseException;

import com.velledex.common.config.AppConfig;

import account.store.Account2;
import app.account.match.AccountException;
import app.account.match.AccountLookup;
import app.account.match.AccountRegistry;
import app.account.match.Credentials;
import app.bandwidth.HandlerContext;
import app.bandwidth.NamePair;
import app.bandwidth.Response2;
import app.cache.CacheManager;
import app.cache.InMemoryResponseBody;
import app.cache.key.AgentPreferences;
import app.net.callbacks.Headers;
import app.net.callbacks.HttpMessage;
import app.net.callbacks.HttpResponse;
import app.response.canned.CannedResponse;

/**
 * Puts a response that the agent answers itself (a configured, local or canned one) in front of
 * the request: the response is registered in the cache index under the request's handle and the
 * handler result is marked to be served from there.
 */
public final class ResponseHelper {

    private ResponseHelper() {
    }

    /**
     * Registers {@code httpResponse} under the handle {@code response.expires} and fills the
     * result from it.
     */
    public static void writeResponse(Account2 account, Response2 response, HttpResponse httpResponse, String url,
            AgentPreferences preferences, int version, CacheManager index) {
        byte[] body = httpResponse.getBytes2();
        CacheManager.Entry entry = new CacheManager.Entry(account, url, null, httpResponse,
                new InMemoryResponseBody(url, body), 0, 0L, null, null);
        // response.expires serves as the handle key here. The result is served from the index
        // under it.
        index.putHandle(response.expires, entry);
        // The body text is decoded with the charset named in the response's own headers.
        Charset charset = HttpMessage.charsetOf(httpResponse.headers);
        response.setContentType(httpResponse.headers.getFirstValue(Headers.HeaderName.CONTENT_TYPE));
        // Size is the byte length, not the decoded character count. For example, a three-byte
        // UTF-8 character counts 3.
        response.setSize(body.length);
        response.setBody(new NamePair(null, new String(body, charset)));
        response.setModified(true);
        response.setCached(false);
    }

    /** Answers with one of the agent's canned responses, whose body is the response's name. */
    public static void writeCannedResponse(Account2 account, Response2 response, CannedResponse canned, String url,
            HandlerContext context, AgentPreferences preferences) {
        int status;
        // Only these four canned responses get their own status, and any other falls back to 404.
        switch (canned) {
            case CANNED_RESPONSE_NOTAUTHORIZED:
                status = HttpURLConnection.HTTP_UNAUTHORIZED;
                break;
            case CANNED_RESPONSE_REQUESTQUEUED:
                status = HttpURLConnection.HTTP_ACCEPTED;
                break;
            case CANNED_RESPONSE_QUEUEREQUESTFAILED:
                status = HttpURLConnection.HTTP_UNAVAILABLE;
                break;
            case CANNED_RESPONSE_GOBACK:
                status = HttpURLConnection.HTTP_NO_CONTENT;
                break;
            default:
                status = HttpURLConnection.HTTP_NOT_FOUND;
                break;
        }
        HttpResponse httpResponse;
        try {
            // The header block is one CRLF-terminated line, and the body is the response name
            // encoded as ASCII.
            httpResponse = new HttpResponse(status, null, "Content-Type: text/plain\r\n",
                    canned.responseName.getBytes(HttpMessage.ASCII_CHARSET));
        } catch (ParseException e) {
            // The header text is fixed, so a parse failure is rethrown unchecked instead of being
            // declared.
            throw new IllegalStateException(e);
        }
        // The cache version and the index both come from the handler context.
        writeResponse(account, response, httpResponse, url, preferences, context.getCache().version, context.getIndex());
    }

    /**
     * Checks that the request's account can be served from the cache; an account that is missing,
     * disabled or without cache space is refused with an AccountException carrying the given
     * retry and fatal flags.
     */
    public static void checkRequest(Account2 account, AppConfig config, Credentials credentials, String url,
            boolean retryable, boolean fatal, Object tag, AccountRegistry registry) throws AccountException {
        // null is checked first so isUsable never sees a null account.
        if (account == null || !AccountLookup.isUsable(account)) {
            // The exception carries the account, which is null when it was missing.
            throw new AccountException(account, retryable, fatal);
        }
    }
}

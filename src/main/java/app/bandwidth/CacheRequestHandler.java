package app.bandwidth;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;

import com.velledex.common.config.AppConfig;

import account.store.Account2;
import account.store.AccountHelper;
import app.account.match.AccountException;
import app.cache.CacheControlFlags;
import app.cache.CacheFilePair;
import app.cache.CacheManager;
import app.cache.CacheUtil;
import app.cache.FileResponseBody;
import app.cache.ResponseFreshness;
import app.cache.key.AgentPreferences;
import app.cache.stats.CacheStats;
import app.cache2.CacheKey;
import app.extender.AppExtender;
import app.net.callbacks.Headers;
import app.net.callbacks.HttpResponse;
import f.g.k.opencache.OpenCacheRequest;

/**
 * The plain cache handler: looks the request's cache key up in the account's cache files. A stored
 * response is put under the request's handle and the result says whether it may be served as it
 * is (fresh) or must be revalidated (stale); without one the result asks for the response to be
 * written to the cache.
 */
public class CacheRequestHandler extends RequestHandler {

    public CacheRequestHandler(HandlerContext context, OpenCacheRequest request, AppExtender extender) {
        super(request, extender, context);
    }

    /**
     * Counts the request in the session as uncachable or cachable, then as a miss or a header
     * read; a stored-headers file that fails to parse is rethrown as IOException.
     */
    @Override
    public Response2 handle(CacheStats session, Account2 site, AgentPreferences preferences)
            throws FileNotFoundException, IOException, AccountException {
        // When caching is not allowed, nothing is looked up and the response goes back as it was
        // built.
        Response2 response = new Response2(request, CacheUtil.isCachingAllowed(site, preferences));
        if (!response.allowed) {
            session.uncachables.incrementAndGet();
            return response;
        }
        session.cachables.incrementAndGet();
        response.notFound = true;

        AppConfig config = AccountHelper.resolveAppConfig(site);
        CacheKey key = new CacheKey(site, request.url, request.header, site.getLabel(), config);
        // headersFile may be null here, which counts the same as a headers file that does not
        // exist.
        CacheFilePair files = AppSession.lookupCacheFiles(environment.getLookupStore(), site, key.key, request.url);

        if (files.headersFile == null || !files.headersFile.exists()) {
            // a miss: the response is to be written to the cache, under the request's handle and
            // into the files that the lookup reads (in place, so the pair needs no moving)
            session.cachableMisses.incrementAndGet();
            files.complete = true;
            environment.getIndex().putHandle(response.expires, new CacheManager.Entry(site, key.key, files, null, null,
                    0, 0L, null, request.url));
            response.cached = true;
            return response;
        }

        HttpResponse stored;
        try {
            // ParseException is wrapped so callers deal with IOException alone.
            stored = new HttpResponse(files.headersFile);
        } catch (ParseException e) {
            throw new IOException("Unreadable cached headers: " + files.headersFile, e);
        }
        session.headerReads.incrementAndGet();
        ResponseFreshness freshness = new ResponseFreshness(request.header, stored,
                new CacheControlFlags(request.flags), files.headersFile.lastModified(), site, request.url, null,
                config, false, null);
        // The pair is marked complete before the entry is registered under the handle.
        files.complete = true;
        CacheManager.Entry entry = new CacheManager.Entry(site, key.key, files, stored,
                files.bodyFile == null ? null : new FileResponseBody(files.bodyFile), 0, 0L, null, request.url);
        entry.setFreshness(freshness);
        environment.getIndex().putHandle(response.expires, entry);

        response.modified = true;
        response.contentType = stored.headers.getFirstValue(Headers.HeaderName.CONTENT_TYPE);
        // Size and body are set only when the body file exists on disk; otherwise they stay as the
        // constructor left them.
        if (files.bodyFile != null && files.bodyFile.exists()) {
            response.size = files.bodyFile.length();
            response.body = new NamePair(files.bodyFile.getPath(), null);
        }
        // a stale entry goes back to the origin with its validators, which the revalidating exchange
        // takes from the body pair: the ETag as its name, Last-Modified as its value
        response.cached = !freshness.isFresh();
        if (response.cached) {
            String etag = stored.headers.getFirstValue(Headers.HeaderName.ETAG);
            String lastModified = stored.headers.getFirstValue(Headers.HeaderName.LAST_MODIFIED);
            // When neither validator is stored, the body path set above is replaced by null.
            response.body = etag == null && lastModified == null ? null : new NamePair(etag, lastModified);
        }
        return response;
    }
}

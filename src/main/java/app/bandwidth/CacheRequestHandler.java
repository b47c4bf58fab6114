package app.bandwidth;

import java.io.FileNotFoundException;
import java.io.IOException;

import account.store.Account2;
import app.account.match.AccountException;
import app.cache.error.WrappedException;
import app.cache.key.AgentPreferences;
import app.cache.stats.CacheStats;
import app.extender.AppExtender;
import f.g.k.opencache.OpenCacheRequest;
import app.cache.manager.SessionException;

/**
 * The plain cache handler: the request is answered by the handler context's own cache lookup.
 */
public class CacheRequestHandler extends RequestHandler {

    public CacheRequestHandler(HandlerContext context, OpenCacheRequest request, AppExtender extender) {
        super(request, extender, context);
    }

    @Override
    public Response2 handle(CacheStats session, Account2 site, AgentPreferences preferences)
            throws FileNotFoundException, IOException, AccountException {
        try {
            return environment.handleRequest(request);
        } catch (WrappedException | SessionException e) {
            throw new IOException(e);
        }
    }
}

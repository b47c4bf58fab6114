/*
 * Transform that returns a fresh list of the session's resolved hosts from getResolvedHosts(true),
 * or an empty list when that lookup throws WrappedException.
 */
package app.auth.cas;

import app.prefs.Transform;
import app.cache.error.WrappedException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public final class LoadListFunction implements Transform {
    public final AuthProxyManager outer;

    public LoadListFunction(AuthProxyManager authProxyManager) {
        super();
        this.outer = authProxyManager;
    }

    @Override
    public final Object func(Object obj) {
        final AuthProxyManager authProxyManager = this.outer;
        // Void has no instances, so only null passes; any other input throws ClassCastException.
        Void json = (Void) obj;
        Objects.requireNonNull(authProxyManager);
        List<String> domains;
        try {
            Collection<String> sessionDomains = authProxyManager.authSession.getResolvedHosts(true);
            // Copying into an ArrayList gives the caller its own list, separate from the session's
            // collection.
            domains = new ArrayList<>(sessionDomains);
        }
        catch (WrappedException e) {
            domains = new ArrayList<>();
        }
        return domains;
    }
}

package app.extender;

import app.net.callbacks.HttpResponse;
import app.cache.error.LoadException;

/**
 * Extends application layer functionality.
 *
 * Apps can extend this for each instance. Optional, just define where needed.
 */
public class AppExtender {

    /**
     * The default has no extenders; a subclass overrides this for the names it serves.
     */
    public HttpResponse getExtender(String name) throws LoadException {
        throw new LoadException("No extender available for name=" + name);
    }
}

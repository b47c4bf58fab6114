package app.cache.manager;

import org.slf4j.Logger;

import app.cache2.LazyLoader;
import app.cache2.Loader;
import app.cache.key.AgentPreferences;
import f.g.q.j.session.Callback2;

/**
 * A callback that reloads the preferences of a loader.
 */
public class PreferenceLoadCallback implements Callback2 {

    /**
     * The loader that owns this callback.
     */
    public final Loader store;

    /**
     * A log to report events to.
     */
    public final Logger log;

    /**
     * Creates a new callback.
     *
     * @param store the preferences loader to communicate with
     *
     * @param log the logger to use
     */
    public PreferenceLoadCallback(Loader store, Logger log) {
        this.store = store;
        this.log = log;
    }

    @Override
    public void onCreated(Object o) {
        AgentPreferences temp = (AgentPreferences) o;

    }

    /**
     * Reloads the preferences of the owning loader.
     */
    @Override
    public void onUpdated(Object o) {

        // convert the passed Object to an AgentPreferences
        AgentPreferences temp = (AgentPreferences) o;

        // create the update task
        PreferenceUpdateTask update = new PreferenceUpdateTask(this);

        // loading from the backing store runs on a separate thread
        if (((LazyLoader) this.store).provider.loadsFromBackingStore()) {
            Thread t = new Thread(update);
            t.start();
        } else {
            update.run();
        }
    }

    @Override
    public void onDeleted(Object o) {
        AgentPreferences temp = (AgentPreferences) o;

    }

}

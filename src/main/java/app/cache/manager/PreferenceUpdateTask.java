package app.cache.manager;

import app.cache2.LazyLoader;

/**
 * Reloads the value of the loader owned by a {@link PreferenceLoadCallback}.
 */
public class PreferenceUpdateTask implements Runnable {

    /**
     * The callback that created this task.
     */
    public final PreferenceLoadCallback owner;

    public PreferenceUpdateTask(PreferenceLoadCallback owner) {
        this.owner = owner;
    }

    /**
     * Errors are logged, never thrown, because this may run on a bare thread.
     */
    @Override
    public void run() {
        try {
            // get an instance of the preferences
            LazyLoader loader = (LazyLoader) owner.store;
            // Locks on the loader so readers do not see a half-replaced value.
            synchronized (loader) {
                loader.value = loader.provider.get();
            }
        } catch (Exception e) {
            owner.log.error("Error updating preferences", e);
        }
    }

}

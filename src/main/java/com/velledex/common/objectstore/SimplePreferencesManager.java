/*
 * Holds one cached AgentPreferences object in front of a PreferencesStoreAPI, reading it at init
 * and writing it through on every savePreferences or updateObject call. get, getFirst and getAll
 * serve the cache, while getActualPreferences reloads from the store first. Listeners from
 * addObjectManagerListener hear only of updateObject changes. Store IOExceptions become
 * SessionException, and creating or deleting the object is refused.
 */
package com.velledex.common.objectstore;

import app.cache.error.CacheException;
import app.cache.error.WrappedException;
import f.g.q.j.session.Callback2;
import app.cache.manager.SessionException;
import app.account.store.PreferencesManager;
import app.cache.key.AgentPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SimplePreferencesManager implements PreferencesManager {
    private final Object lock = new Object();
    /**
     * Guarded by lock; notified in registration order, with the lock held, after each updateObject
     * write.
     */
    private final List<Callback2<AgentPreferences>> listeners = new ArrayList<Callback2<AgentPreferences>>();
    private final PreferencesStoreAPI backingStore;
    /**
     * Cached copy; null until init or a reload succeeds, which getFirst and updateObject treat as
     * missing.
     */
    private AgentPreferences preferences;

    @Override
    public void addObjectManagerListener(Callback2<AgentPreferences> listener) {
        synchronized (this.lock) {
            this.listeners.add(listener);
        }
    }

    public void createObject(AgentPreferences obj) throws SessionException, CacheException {
        throw new UnsupportedOperationException("Can't create global preferences.");
    }

    public void deleteObject(AgentPreferences obj) throws SessionException, WrappedException {
        throw new UnsupportedOperationException("Can't delete global preferences.");
    }

    @Override
    public AgentPreferences get() throws SessionException, WrappedException {
        return getFirst();
    }

    @Override
    public AgentPreferences getActualPreferences() {
        synchronized (this.lock) {
            try {
                readFromFile();
            } catch (SessionException ex) {
                throw new IllegalStateException(ex);
            }
            // Returns a clone of the freshly loaded object, so callers can change it without
            // touching the cache.
            return (AgentPreferences) this.preferences.clone();
        }
    }

    public AgentPreferences[] getAll() throws SessionException {
        synchronized (this.lock) {
            if (this.preferences != null) {
                // Exactly one element when the cache is set, zero otherwise.
                AgentPreferences[] preferencess = new AgentPreferences[1];
                preferencess[0] = (AgentPreferences) this.preferences.clone();
                return preferencess;
            }
            return new AgentPreferences[0];
        }
    }

    public AgentPreferences getFirst() throws SessionException, WrappedException {
        synchronized (this.lock) {
            if (this.preferences != null) {
                // Unlike getAll, this returns the cached instance itself, so changes made by the
                // caller alter the cache until the next load.
                return this.preferences;
            }
            throw new WrappedException();
        }
    }

    public void init() throws SessionException, IOException {
        // Runs without the lock, so it must finish before other threads use the manager.
        this.preferences = this.backingStore.load();
    }

    @Override
    public void savePreferences(AgentPreferences preferences) throws SessionException {
        synchronized (this.lock) {
            // The argument is cloned before caching and saving; listeners are not notified here.
            this.preferences = (AgentPreferences) preferences.clone();
            writeToFile();
        }
    }

    @Override
    public void updateObject(AgentPreferences obj) throws SessionException, WrappedException {
        synchronized (this.lock) {
            if (this.preferences == null) {
                throw new WrappedException();
            }
            this.preferences = (AgentPreferences) obj.clone();
            writeToFile();
            for (Callback2<AgentPreferences> listener : this.listeners) {
                // Listeners receive the caller's object, not the cached clone.
                listener.onUpdated(obj);
            }
        }
    }

    private void readFromFile() throws SessionException {
        try {
            this.preferences = this.backingStore.load();
        } catch (IOException ex) {
            throw new SessionException(ex);
        }
    }

    private void writeToFile() throws SessionException {
        try {
            this.backingStore.save(this.preferences);
        } catch (IOException ex) {
            throw new SessionException(ex);
        }
    }

    public SimplePreferencesManager(PreferencesStoreAPI backingStore) {
        this.backingStore = backingStore;
    }

	@Override
	public boolean loadsFromBackingStore() {
		return false;
	}
}

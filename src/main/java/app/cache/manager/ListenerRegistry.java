/*
 * Keeps a set of listener names in the EVENT_NOTIFICATION_LISTENERS preference. add and remove
 * copy the stored set, change the copy, and write it back only when it actually changed. Both hold
 * one lock for the whole read-change-write, so concurrent calls on the same instance do not
 * overwrite each other's changes.
 */
package app.cache.manager;

import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.logging.LoggerProvider;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Keeps the names of the event notification listeners in the preferences.
 */
public class ListenerRegistry implements ExclusionList
{
    public static final Logger LOGGER = LoggerProvider.INSTANCE.loggerFactory.getLogger( ListenerRegistry.class.getSimpleName() );
    public final Object lock = new Object();

    public final PreferencesApi settings;

    public ListenerRegistry(PreferencesApi settings )
    {
        this.settings = settings;
    }

    @Override
    public Set<String> getEntries()
    {
        Set<String> strings;
        synchronized (lock)
        {
            strings = this.settings.getStringSet( PrefKey.EVENT_NOTIFICATION_LISTENERS );
        }
        return strings;
    }

    @Override
    public void add( String name )
    {
        boolean added = false;
        // Changes are made on a new set filled from the stored entries, never on the set that
        // settings returned.
        Set<String> listeners = new HashSet<>();
        synchronized (lock)
        {
            listeners.addAll( this.getEntries() );
            // Adding a name that is already present returns false, and nothing is written back.
            added = listeners.add( name );
            if ( added )
            {
                this.settings.setStringSet( PrefKey.EVENT_NOTIFICATION_LISTENERS, listeners );
            }
        }
        LOGGER.warn("register: name=" + name + " added=" + added );
    }

    @Override
    public void remove( String name )
    {
        boolean removed = false;
        Set<String> listeners = new HashSet<>();
        synchronized (lock)
        {
            listeners.addAll( this.getEntries() );
            // Removing a name that is not present returns false, and nothing is written back.
            removed = listeners.remove( name );
            if ( removed )
            {
                this.settings.setStringSet( PrefKey.EVENT_NOTIFICATION_LISTENERS, listeners );
            }
        }
        LOGGER.warn("unregister: name=" + name + " removed=" + removed );
    }
}

package app.di;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.velledex.agent.messaging.model.ConnectionType;

import app.cache.manager.AppEventListener;
import app.cache.manager.MessageEventListener;
import app.cache.manager.NetworkRedirectListener;
import app.cache.usage.EventBusResponseHandler;
import app.prefs.ConfigUpdateEvent;
import app.prefs.ConnectionTypeHolder;
import app.prefs.PrefSession;
import app.prefs.RedirectStateListener;
import app.prefs.ServiceState2;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The app's event bus hands each posted event to the listeners registered for its type: the
 * connection-type, config-update and redirecting-state listeners, and the preference-change
 * relay that the VPN service registers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EngineEventRelayTest {

    /**
     * JUnit makes a new instance per test, so each test gets its own bus and its own seen list.
     */
    private final EventBusResponseHandler bus = new EventBusResponseHandler("test");
    /**
     * Entries are kept in delivery order; the assertions rely on that order.
     */
    private final List<String> seen = new ArrayList<>();

    @Test
    public void eventsReachTheListenersOfTheirType() {
        AppEventListener connection = new AppEventListener() {
            @Override
            public void handleEvent(ConnectionTypeHolder holder) {
                seen.add("connection " + holder.connectionType);
            }
        };
        MessageEventListener config = new MessageEventListener() {
            @Override
            public void handleMessage(ConfigUpdateEvent msg) {
                seen.add("config");
            }
        };
        NetworkRedirectListener redirect = new NetworkRedirectListener(new RedirectStateListener() {
            @Override
            public void onNetworkTrafficRedirectingStateChange(ServiceState2 state) {
                seen.add("redirect " + state);
            }
        });
        bus.register(connection);
        bus.register(config);
        bus.register(redirect);

        bus.post(new ConnectionTypeHolder(ConnectionType.WIFI));
        // The config event goes in through onComplete rather than post, and it still reaches its
        // listener.
        bus.onComplete(new ConfigUpdateEvent(null));
        bus.post(ServiceState2.STARTED);
        // No listener takes a String. It is dropped without error and adds nothing to seen.
        bus.post("not an event anyone takes");

        // Once unregistered, the redirect listener misses STOPPED, which leaves three entries.
        bus.unregister(redirect);
        bus.post(ServiceState2.STOPPED);

        // 3 = connection, config and STARTED; the String and STOPPED add nothing.
        assertEquals(3, seen.size());
        assertEquals("connection WIFI", seen.get(0));
        assertEquals("config", seen.get(1));
        assertEquals("redirect STARTED", seen.get(2));
    }

    @Test
    public void preferenceChangesReachTheServiceListenerWithTheStore() {
        Context context = RuntimeEnvironment.getApplication();
        RawSharedPreferencesStore store = new RawSharedPreferencesStore(context, "engine_test_prefs");
        // The value is stored before the event, so the listener can read true from what it is
        // handed.
        store.putBoolean("use_safe_dns", true);
        bus.register(new PreferenceChangeRelay(new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
                seen.add(key + "=" + preferences.getBoolean(key, false));
            }
        }));

        // The listener reads the value from the preferences it receives, so "true" shows they are
        // this store's.
        bus.onComplete(new PrefSession(store, "use_safe_dns", null));

        assertEquals(1, seen.size());
        assertEquals("use_safe_dns=true", seen.get(0));
        // Relaying the change leaves the stored value as it was.
        assertTrue(store.getPreferences().getBoolean("use_safe_dns", false));
    }
}

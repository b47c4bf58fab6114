package app.blacklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import app.agent.db.mapping.BlacklistDao;
import app.agent.db.mapping.DomainBlacklistDatabase;
import app.prefs.PreferencesApi;
import f.g.q.j.database.SqlDatabase;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The domain blacklist: stored by update lines, matched by category, update state kept. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DomainBlacklistStoreTest {
    private BlacklistStoreImpl store;

    @Before
    public void createStore() throws Exception {
        SqlDatabase database = new SqlDatabase(SQLiteDatabase.create(null), null, null);
        new DomainBlacklistDatabase().createTables(database);
        store = new BlacklistStoreImpl(new BlacklistDao(() -> database), preferences());
    }

    /** Preferences holding string sets in memory: all the store reads and writes of them. */
    private static PreferencesApi preferences() {
        Map<Object, Object> values = new HashMap<>();
        return (PreferencesApi) Proxy.newProxyInstance(PreferencesApi.class.getClassLoader(),
                new Class<?>[] {PreferencesApi.class}, (proxy, method, args) -> {
                    if (method.getName().equals("setStringSet")) {
                        values.put(args[0], args[1]);
                        return true;
                    }
                    if (method.getName().equals("getStringSet")) {
                        return values.getOrDefault(args[0], new HashSet<String>());
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
    }

    @Test
    public void updateLinesAddAndRemoveDomainsMatchedByCategory() throws Exception {
        BlacklistUpdater2.Operation.parse(store, "+ gambling,Casino.example").execute();
        // a line seen twice is stored once
        BlacklistUpdater2.Operation.parse(store, "+ gambling,casino.example").execute();
        assertTrue(store.matchesAny("casino.example", Collections.singleton("gambling")));
        assertFalse(store.matchesAny("casino.example", Collections.singleton("adult")));
        assertFalse(store.matchesAny("casino.example", Collections.<String>emptySet()));

        BlacklistUpdater2.Operation.parse(store, "- gambling,casino.example").execute();
        assertFalse(store.matchesAny("casino.example", Collections.singleton("gambling")));
        assertNull(BlacklistUpdater2.Operation.parse(store, "+ gambling,a.example,extra"));
        assertNull(BlacklistUpdater2.Operation.parse(store, "gambling,a.example"));
    }

    @Test
    public void updateProgressIsKeptInTheSettings() throws Exception {
        assertEquals("", store.getWorkingFileName());
        assertEquals(0L, store.getWorkingFilePosition());
        store.setWorkingFileName("/data/blacklist_downloads/list.txt");
        store.setWorkingFilePosition(4096L);
        store.setInstalledVersion("1a2b3c4d");
        assertEquals("/data/blacklist_downloads/list.txt", store.getWorkingFileName());
        assertEquals(4096L, store.getWorkingFilePosition());
        assertEquals("1a2b3c4d", store.getInstalledVersion());
    }
}

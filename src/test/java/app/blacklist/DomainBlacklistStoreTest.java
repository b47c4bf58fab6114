package app.blacklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.agent.db.mapping.DomainBlacklistDatabase;
import app.data.store.sql.DomainBlacklistDaoProvider;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import com.velledex.common.config.BlacklistConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import f.g.q.j.database.DatabaseOpenHelper;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The domain blacklist: stored by update lines, matched by category, update state kept. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DomainBlacklistStoreTest {
    private BlacklistStoreImpl store;

    @Before
    public void createStore() throws Exception {
        DomainBlacklistDaoProvider dataSource = new DomainBlacklistDaoProvider(new DatabaseOpenHelper(
                RuntimeEnvironment.getApplication(), new DomainBlacklistDatabase(), null));
        store = new BlacklistStoreImpl(dataSource.getSession(), preferences());
    }

    /** Preferences held in memory: the string sets, flags and numbers the store and manager use. */
    private static PreferencesApi preferences() {
        return preferences(new HashMap<>());
    }

    private static PreferencesApi preferences(Map<Object, Object> values) {
        return (PreferencesApi) Proxy.newProxyInstance(PreferencesApi.class.getClassLoader(),
                new Class<?>[] {PreferencesApi.class}, (proxy, method, args) -> {
                    if (method.getName().equals("setStringSet")) {
                        values.put(args[0], args[1]);
                        return true;
                    }
                    if (method.getName().equals("getStringSet")) {
                        return values.getOrDefault(args[0], new HashSet<String>());
                    }
                    if (method.getName().equals("getBoolean")) {
                        return values.getOrDefault(args[0], false);
                    }
                    if (method.getName().equals("getInt")) {
                        return values.getOrDefault(args[0], 0);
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
    public void managerBlocksListedDomainsOfTheEnabledCategories() throws Exception {
        BlacklistUpdater2.Operation.parse(store, "+ malware,bad.example").execute();
        BlacklistUpdater2.Operation.parse(store, "+ adult,adult.example").execute();
        MoboConfig config = new MoboConfig();
        config.setGlobal(new GlobalConfig());
        config.getGlobal().getBlacklistConfig().setMalwareCategories(new String[] {"malware"});
        config.getGlobal().getBlacklistConfig().setPornCategories(new String[] {"adult"});
        Map<Object, Object> settings = new HashMap<>();
        settings.put(PrefKey.BLACKLIST_ENABLED, true);
        settings.put(PrefKey.BLACKLIST_LEVEL, BlacklistConfig.BlacklistCategories.CATEGORY_MALWARE.getValue());

        BlacklistManager manager = new BlacklistManager(null);
        manager.configure(preferences(settings), config, store);
        assertTrue(manager.isEnabled());
        assertTrue(manager.isBlocked("Bad.Example", false));
        assertFalse(manager.isBlocked("adult.example", false));
        manager.allowDomain("bad.example");
        assertFalse(manager.isBlocked("bad.example", false));

        manager.blockDomain("Ads.example");
        assertTrue(manager.isDomainBlocked("ads.example"));
        assertTrue(store.isUserBlocked("ADS.example"));
    }

    @Test
    public void releasedDomainPassesUnlessTemporariesAreIgnored() throws Exception {
        BlacklistUpdater2.Operation.parse(store, "+ malware,bad.example").execute();
        MoboConfig config = new MoboConfig();
        config.setGlobal(new GlobalConfig());
        config.getGlobal().getBlacklistConfig().setMalwareCategories(new String[] {"malware"});
        Map<Object, Object> settings = new HashMap<>();
        settings.put(PrefKey.BLACKLIST_ENABLED, true);
        settings.put(PrefKey.BLACKLIST_LEVEL, BlacklistConfig.BlacklistCategories.CATEGORY_MALWARE.getValue());

        BlacklistManager manager = new BlacklistManager(null);
        manager.configure(preferences(settings), config, store);
        manager.release("Bad.example");
        assertFalse(manager.isBlocked("bad.example", false));
        // the DNS check ignores the release, so the held answer is asked for again
        assertTrue(manager.isBlocked("bad.example", true));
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

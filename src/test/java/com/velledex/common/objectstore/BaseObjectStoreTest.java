package com.velledex.common.objectstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;

import app.cache.key.AgentPreferences;
import app.di.PrefStoreFactory;
import app.prefs.PrefStore;
import f.g.q.j.session.Callback2;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The object store's agent preferences: saved to the app's preference store and read back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseObjectStoreTest {

    @Test
    public void agentPreferencesAreSavedAndReadBackByANewStore() throws Exception {
        // Both managers use the same named preference store, so the reopened one reads what the
        // first saved.
        PrefStore settings = new PrefStoreFactory(RuntimeEnvironment.getApplication()).getPrefStore("object_store_test");
        ObjectStoreManager store = new ObjectStoreManager(new PreferencesStore(settings), null);
        store.initialize(false, false, null);

        final List<AgentPreferences> updates = new ArrayList<>();
        store.getPreferencesManager().addObjectManagerListener(new Callback2<AgentPreferences>() {
            @Override public void onCreated(AgentPreferences object) { }
            @Override public void onUpdated(AgentPreferences object) { updates.add(object); }
            @Override public void onDeleted(AgentPreferences object) { }
        });

        // get() is the object that updateObject then saves; the listener is added first so it sees
        // that update.
        AgentPreferences prefs = store.getPreferencesManager().get();
        prefs.agentGuid = "agent-1";
        prefs.ownerGuid = "owner-1";
        prefs.agentOid = 42L;
        prefs.lastMmcPostTime = 1000L;
        store.getPreferencesManager().updateObject(prefs);
        assertEquals(1, updates.size());
        // Listeners receive the caller's own instance.
        assertSame(prefs, updates.get(0));

        // A new manager over the same settings, so the values below come from storage and not from
        // memory.
        ObjectStoreManager reopened = new ObjectStoreManager(new PreferencesStore(settings), null);
        reopened.initialize(false, false, null);
        AgentPreferences read = reopened.getPreferencesManager().get();
        assertEquals("agent-1", read.agentGuid);
        assertEquals("owner-1", read.ownerGuid);
        assertEquals(42L, read.agentOid);
        assertEquals(1000L, read.lastMmcPostTime);
    }

    @Test
    public void yamlStoreWritesDefaultsOnceAndKeepsSavedValues() throws Exception {
        java.io.File dir = RuntimeEnvironment.getApplication().getFilesDir();
        // The cast holds because this factory builds the YAML-backed store for "agent.yml" in dir.
        PreferencesStoreYaml yaml = (PreferencesStoreYaml) new PreferencesStoreFactoryYaml("agent.yml").create(dir.getPath(), null);
        AgentPreferences saved = yaml.load();
        saved.baseGuid = "base-9";
        yaml.save(saved);
        // a second init does not overwrite what is stored
        yaml.init(null);
        assertEquals("base-9", yaml.load().baseGuid);
    }
}

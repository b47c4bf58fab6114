package com.velledex.common.objectstore;

import static org.junit.Assert.assertEquals;

import com.velledex.cacheengine.vpn.FreshStart;
import com.velledex.common.config.MoboConfigInstance;

import account.store.Account2;
import app.core.engine.component.VpnComponentImpl;
import f.g.q.j.session.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The object store as the app's component provides it (and the cache manager opens it): an
 * account saved there is read back after the store is closed and opened again.
 */
@RunWith(RobolectricTestRunner.class)
public class ObjectStoreStartTest {

    @Test
    public void accountSavedInTheComponentsStoreIsReadBackAfterReopening() throws Exception {
        // The cast to the implementation reaches the object store provider field.
        VpnComponentImpl component = (VpnComponentImpl) FreshStart.run().component;
        SessionManager store = component.objectStoreManagerProvider.get();
        store.initialize(true, true, MoboConfigInstance.get().getGlobal());
        Account2 account = new Account2(4242);
        account.setUrl(false, false, "http://intranet.example/home");
        store.getAccountManager().createObject(account);
        // The same store is closed and opened again, so the read below has to come from storage.
        store.deinitialize();

        store.initialize(true, true, MoboConfigInstance.get().getGlobal());
        try {
            Account2 read = store.getAccountManager().getByUid(4242);
            assertEquals("http://intranet.example/home", read.url);
            assertEquals(1, store.getAccountManager().findAllByDomain("intranet.example").length);
            // The account is deleted again so uid 4242 is absent on the next run; finally closes
            // the store even when a check fails.
            store.getAccountManager().deleteObject(read);
        } finally {
            store.deinitialize();
        }
    }
}

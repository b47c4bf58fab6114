package com.velledex.common.objectstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import account.store.Account2;
import app.cache.error.WrappedException;
import f.g.q.j.database.DatabaseOpenHelper;
import f.g.q.j.database.SqlDatabase;
import f.g.q.j.session.Callback2;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Accounts in the object store's SQL database: created, found, updated and deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseAccountStoreTest {

    @Test
    public void accountsAreSavedFoundUpdatedAndDeleted() throws Exception {
        // A new database helper per test, so the uid 1000 used below starts out absent.
        DatabaseOpenHelper helper = new DatabaseOpenHelper(RuntimeEnvironment.getApplication(),
                new AccountManagerDatabaseDefinition(), null);
        AccountManagerSql accounts = new AccountManagerSql(new SqlDatabase(helper.getWritableDatabase(), null, helper));
        final List<String> events = new ArrayList<>();
        // Records events in order; the last check expects exactly one per create, update and
        // delete.
        accounts.addObjectManagerListener(new Callback2<Account2>() {
            @Override public void onCreated(Account2 a) { events.add("created " + a.accountId); }
            @Override public void onUpdated(Account2 a) { events.add("updated " + a.accountId); }
            @Override public void onDeleted(Account2 a) { events.add("deleted " + a.accountId); }
        });

        Account2 account = new Account2(1000);
        // findAllByDomain matches the host of this URL, "intranet.example".
        account.setUrl(false, false, "http://intranet.example/home");
        accounts.createObject(account);

        Account2 read = accounts.getByUid(1000);
        assertEquals("http://intranet.example/home", read.url);
        // A newly created account comes back enabled without being set.
        assertTrue(read.enabled);
        assertEquals(1, accounts.findAllByDomain("intranet.example").length);
        assertEquals(1, accounts.findAllEnabled().size());

        // Disabling through updateObject must both persist and take the account out of
        // findAllEnabled.
        read.enabled = false;
        accounts.updateObject(read);
        assertFalse(accounts.getByUid(1000).enabled);
        assertTrue(accounts.findAllEnabled().isEmpty());

        accounts.deleteObject(read);
        // A missing uid throws WrappedException; getByUid does not answer null.
        try {
            accounts.getByUid(1000);
            fail("deleted account still found");
        } catch (WrappedException expected) {
        }
        assertEquals("[created 1000, updated 1000, deleted 1000]", events.toString());
    }
}

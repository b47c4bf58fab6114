package proxy.session.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import account.store.Account2;
import app.cache.error.WrappedException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/**
 * The proxy session account stores as AccountLookup picks them: the LRU store (bounded, hosts of
 * the last account list) and the memory store (all accounts with their URLs, password fix-ups).
 */
public class SessionAccountStoreTest {

    private static Account2 account(int id, String url) {
        Account2 a = new Account2(id);
        a.url = url;
        return a;
    }

    @Test
    public void lruStoreKeepsMostRecentlyUsedAccounts() {
        LruAccountStore store = new LruAccountStore(2);
        Account2 a1 = account(1, "https://mail.example.com/owa");
        Account2 a2 = account(2, "https://intranet.corp.test/");
        Account2 a3 = account(3, "https://files.other.org/");
        store.addAccount(a1);
        store.addAccount(a2);
        store.removeAccount(a1); // marks a1 as used
        store.addAccount(a3);
        assertEquals(new HashSet<>(Arrays.asList(a1, a3)), new HashSet<>(Arrays.asList(store.getAccounts())));

        store.setAccounts(new Account2[]{a1});
        assertEquals(Arrays.asList(a1), Arrays.asList(store.getAccounts()));
        assertTrue(store.isHostCached("www.example.com"));
        assertTrue(store.isHostCached("https://login.example.com/x"));
        assertFalse(store.isHostCached("other.org"));

        store.setAccounts(null);
        assertEquals(null, store.getAccounts());
    }

    @Test
    public void lruStoreListsItsAccountsUnderTheCacheLock() {
        final LruAccountStore store = new LruAccountStore(2);
        final boolean[] unlocked = {false};
        store.addAccount(new Account2(1) {
            @Override
            public String toString() {
                unlocked[0] |= !Thread.holdsLock(store.cache);
                return super.toString();
            }
        });
        assertFalse(unlocked[0]);
    }

    @Test
    public void memoryStoreResolvesUrlsAndFindsAccountsNeedingNewPassword() throws Exception {
        MemoryAccountStore store = new MemoryAccountStore();
        Account2 current = account(10, "https://mail.example.com/owa");
        Account2 stale = account(11, "https://mail.example.com/owa");
        stale.label = "bob";
        stale.certificate = "b2xk"; // "old"
        Account2 otherUser = account(12, "https://mail.example.com/owa");
        otherUser.label = "alice";
        Account2 template = account(13, "https://template.example.com/");
        template.isTemplate = true;
        store.setAccounts(new Account2[]{current, stale, otherUser, template});

        assertEquals("mail.example.com", store.getUrl(current).getHost());
        try {
            store.getUrl(template);
            fail("templates have no URL");
        } catch (WrappedException expected) {
        }

        List<Account2> toFix = store.filterAccounts(new ArrayList<Account2>(), current, "bob", "new-secret");
        assertEquals(Arrays.asList(stale), toFix);

        stale.certificate = java.util.Base64.getEncoder().encodeToString("new-secret".getBytes(StandardCharsets.UTF_8));
        assertTrue(store.filterAccounts(new ArrayList<Account2>(), current, "bob", "new-secret").isEmpty());
    }

    @Test
    public void memoryStoreResolvesUrlOfAnAddedAccount() throws Exception {
        MemoryAccountStore store = new MemoryAccountStore();
        Account2 added = account(20, "https://intranet.corp.test/portal");
        store.addAccount(added);
        assertEquals("intranet.corp.test", store.getUrl(added).getHost());
    }
}

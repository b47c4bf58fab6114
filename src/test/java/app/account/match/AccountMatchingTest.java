package app.account.match;

import com.velledex.common.config.BundledConfig;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import account.store.Account2;
import app.cache.key.AgentPreferences;
import app.net.callbacks.HttpRequest;
import com.velledex.common.config.MoboConfigInstance;


import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Accounts matched to a request by its URL and by the user name, under the app's config. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountMatchingTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void bundledConfig() throws Exception {
        BundledConfig.install(tmp);
    }

    @After
    public void tearDown() {
        MoboConfigInstance.reset();
    }

    private static Account2 account(int uid, String url, String user) {
        Account2 account = new Account2(uid);
        account.url = url;
        account.label = user;
        return account;
    }

    @Test
    public void requestsGetTheAccountOfTheirUrl() {
        Account2 site = account(101, "http://shop.example/", "");
        Account2 cart = account(102, "http://shop.example/cart/", "");
        Account2 news = account(103, "http://news.example/", "");
        Account2 mail = account(104, "http://mail.example/", "bob");
        Account2[] accounts = {site, cart, news, mail};
        AgentPreferences prefs = new AgentPreferences();

        assertSame(cart, find(null, "http://shop.example/cart/checkout", accounts, prefs));
        assertSame(site, find(null, "http://shop.example/about", accounts, prefs));
        assertSame(news, find(null, "http://news.example/today", accounts, prefs));
        assertNull(find(null, "http://unknown.example/", accounts, prefs));
        assertSame(mail, find("bob", "http://mail.example/inbox", accounts, prefs));
        assertNull(find("alice", "http://mail.example/inbox", accounts, prefs));
    }

    private static Account2 find(String user, String url, Account2[] accounts, AgentPreferences prefs) {
        return AccountLookup.findBestAccount(user, url, accounts, new AccountLookup.AccountCaches(), prefs, null);
    }

    @Test
    public void unmatchedUrlsFallBackToTheActiveAccount() throws Exception {
        Account2 shop = account(101, "http://shop.example/", "");
        Account2 news = account(103, "http://news.example/", "");
        AccountLookup lookup = new AccountLookup(null, null);
        ActiveAccount.getInstance().activeAccount = shop;
        try {
            HttpRequest req = new HttpRequest("GET", "http://cdn.example/a.js", new String[] {"Referer: http://cdn.example/"});
            assertSame(shop, lookup.findAccountInternal(1L, null, "http://cdn.example/a.js", req, true, false, null,
                    new AgentPreferences(), null, new Account2[] {shop, news}));
        } finally {
            ActiveAccount.getInstance().activeAccount = null;
        }
    }

    @Test
    public void domainModeWithoutRequestFindsNoAccountForAnotherDomain() throws Exception {
        MoboConfigInstance.get().getGlobal().setDomainAccountMatchMode(true);
        Account2 shop = account(101, "http://shop.example/", "");
        assertNull(new AccountLookup(null, null).findAccountInternal(1L, null, "http://cdn.other/a.js", null, true, false,
                null, new AgentPreferences(), null, new Account2[] {shop}));
    }

    @Test
    public void userNamesMatchWithOrWithoutDomain() {
        Account2 corp = account(104, "http://intranet.example/", "CORP\\bob");
        assertTrue(Credentials.matchesUser("bob", corp));
        assertTrue(Credentials.matchesUser("corp\\BOB", corp));
        assertFalse(Credentials.matchesUser("OTHER\\bob", corp));
        assertFalse(Credentials.matchesUser("alice", corp));
    }
}

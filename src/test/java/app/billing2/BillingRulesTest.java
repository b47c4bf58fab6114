package app.billing2;

import static org.junit.Assert.assertEquals;

import app.core.engine.component.VpnComponentImpl;
import app.license.License;
import app.prefs.PrefKey;
import app.prefs.SecurityMode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.cacheengine.vpn.VpnApplication;

import java.util.Calendar;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the Play provider applies to the store's answers: trial periods and expiry dates. */
@RunWith(RobolectricTestRunner.class)
public class BillingRulesTest {

    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86 400 000.
     */
    private static final long DAY = 86400000L;

    private VpnComponentImpl component;
    private GooglePlayBillingProvider play;

    @Before
    public void setUp() {
        component = (VpnComponentImpl) ((VpnApplication) RuntimeEnvironment.getApplication()).component;
        play = (GooglePlayBillingProvider) component.productManagerFactoryProvider.get()
                .createProductManager(SecurityMode.SECURE_WIFI, true)
                .getBillingProvider(ProductBillingMethod.GOOGLE_PLAY_STORE);
    }

    /**
     * Feeds one SKU with the given freeTrialPeriod to FreeTrialListener and returns the trial left
     * on the license. The starting value, -1 in the tests, shows whether the answer changed it at
     * all.
     */
    private long trialOf(int responseCode, String period, long before) throws Exception {
        License license = new License(0L);
        license.trialPeriodMs = before;
        Object lock = new Object();
        new FreeTrialListener(play, license, lock).onSkuDetailsResponse(new BillingResult(responseCode, ""),
                Collections.singletonList(new SkuDetails("{\"productId\":\"sku\",\"freeTrialPeriod\":\"" + period + "\"}")));
        return license.trialPeriodMs;
    }

    @Test
    public void trialPeriodIsReadFromIsoDaysAndWeeksOnly() throws Exception {
        // P3D gives 3 × 86 400 000 = 259 200 000 ms.
        assertEquals(3 * DAY, trialOf(0, "P3D", -1));
        assertEquals(14 * DAY, trialOf(0, "P2W", -1));
        // A month or an empty period gives 0, not the untouched -1: the answer is read, but only
        // day and week counts are understood.
        assertEquals(0L, trialOf(0, "P1M", -1));
        assertEquals(0L, trialOf(0, "", -1));
        // an error answer leaves the trial as it was
        assertEquals(-1L, trialOf(6, "P3D", -1));
    }

    private static Purchase purchaseAt(long time) throws Exception {
        return new Purchase("{\"productId\":\"sku\",\"purchaseTime\":" + time + "}", "sig");
    }

    @Test
    public void purchaseExpiresOneDayAfterForItemsAndAtTheNextRenewalForSubscriptions() throws Exception {
        License item = new License(0L);
        item.level = 100;
        // Bought three days ago, so the item's expiry of purchase time plus one day is already
        // past. It is counted from the purchase, not from now.
        long bought = System.currentTimeMillis() - 3 * DAY;
        assertEquals(bought + DAY, play.getPurchaseExpiration(purchaseAt(bought), item));

        License sub = new License(0L);
        sub.level = 200;
        // Calendar adds a calendar month, whose length varies, so the expected renewal cannot be a
        // fixed 30 days.
        Calendar renewal = Calendar.getInstance();
        renewal.setTimeInMillis(bought);
        renewal.add(Calendar.MONTH, 1);
        assertEquals(renewal.getTimeInMillis(), play.getPurchaseExpiration(purchaseAt(bought), sub));

        // a configured period (minutes) replaces the month
        component.moboSharedPrefsProvider.get().setInt(PrefKey.SUBSCRIPTION_PERIOD_MINUTES, 60);
        long expiry = play.getPurchaseExpiration(purchaseAt(bought), sub);
        long now = System.currentTimeMillis();
        // With 60-minute periods, expiry is a whole number of periods after the purchase (72 for
        // three days) and the first one not before now.
        assertEquals(0L, (expiry - bought) % (60 * 60000L));
        assertEquals(true, expiry >= now && expiry - now <= 60 * 60000L);

        // a level that is neither keeps the license's own expiry
        License other = new License(0L);
        other.level = 1;
        other.expirationDate = 42L;
        assertEquals(42L, play.getPurchaseExpiration(purchaseAt(bought), other));
    }
}

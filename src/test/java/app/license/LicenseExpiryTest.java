package app.license;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.velledex.agent.messaging.model.LicenseType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The licence check: only a running (not cancelled) subscription gets the grace period. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LicenseExpiryTest {
    private static final long HOUR = 3_600_000L;

    private static License license(LicenseType type, long expiredAgoMs, long cancelledDate) {
        // The argument is the grace period, two hours: a subscription that expired one hour ago is
        // still valid, one that expired three hours ago is not.
        License license = new License(2 * HOUR);
        license.licenseType = type;
        license.setExpirationDate(System.currentTimeMillis() - expiredAgoMs, true);
        license.cancelledDate = cancelledDate;
        return license;
    }

    @Test
    public void graceOnlyForRunningSubscriptions() {
        assertFalse(license(LicenseType.SUBSCRIPTION, HOUR, 0).isExpired());
        assertTrue(license(LicenseType.SUBSCRIPTION, 3 * HOUR, 0).isExpired());
        // A non-zero cancelledDate marks the subscription as cancelled, which removes the grace
        // even inside the two hours.
        assertTrue(license(LicenseType.SUBSCRIPTION, HOUR, System.currentTimeMillis()).isExpired());
        for (LicenseType type : LicenseType.values()) {
            if (type != LicenseType.SUBSCRIPTION) {
                assertTrue(type.name(), license(type, HOUR, 0).isExpired());
            }
        }
    }

    @Test
    public void noExpirationDateMeansExpired() {
        License license = new License(2 * HOUR);
        license.licenseType = LicenseType.SUBSCRIPTION;
        // With no expiration date set, even a subscription counts as expired.
        assertTrue(license.isExpired());
    }
}

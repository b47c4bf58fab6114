package app.debug.stats;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.EditTextPreference;

import com.velledex.cacheengine.app.main.more.DevOptionsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.dimens.ViewIds;
import app.prefs.PrefKey;

/**
 * The developer options screen refuses a bad value: the change reaches the screen through the
 * event bus it registered on, and the box is reset to the stored number.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @Test
    public void badSubscriptionPeriodIsRefused() {
        DevOptionsActivity dev = Robolectric.buildActivity(DevOptionsActivity.class).setup().get();
        // Running the posted work first ensures the fragment is in place before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment screen = (SettingsFragment) dev.getFragmentManager().findFragmentById(ViewIds.container);
        EditTextPreference period = (EditTextPreference) screen.findPreference("subscription_period_string");

        // "abc" is not a whole number of minutes.
        period.setText("abc");
        // Idle again so the bus delivery and the reset have run before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        // The expected text is whatever number is stored, so the test does not rest on its
        // default.
        String stored = Integer.toString(screen.settings.getInt(PrefKey.SUBSCRIPTION_PERIOD_MINUTES));
        assertEquals(stored, period.getText());
        assertEquals(stored, period.getSummary());
    }
}

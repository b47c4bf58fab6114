package app.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;

import com.velledex.cacheengine.app.main.more.DevOptionsActivity;
import com.velledex.cacheengine.app.main.more.MoreActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.di.AppContextHolder;
import app.di.AppSubcomponent;
import app.prefs.PrefKey;

/**
 * The "More" settings page (MoreActivity from the manifest, under the app's start): eight taps on the
 * developer entry unlock the developer options (counting down in toasts), the next tap opens them;
 * the page, opened from the main screen, has a back arrow.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreSettingsFragmentTest {

    @Test
    public void tapsUnlockAndOpenTheDeveloperOptions() {
        Application app = RuntimeEnvironment.getApplication();
        MoreActivity activity = Robolectric.buildActivity(MoreActivity.class, new Intent(app, MoreActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        MoreSettingsFragment fragment = (MoreSettingsFragment) activity.getFragmentManager().findFragmentById(com.velledex.cacheengine.R.id.container);
        PreferenceScreen screen = fragment.getPreferenceScreen();
        Preference unlock = fragment.findPreference(MoreSettingsFragment.UNLOCK_PREF_KEY);

        for (int i = 0; i < 8; i++) {
            screen.onItemClick(null, null, indexOf(screen, unlock), 0);
        }
        assertEquals("You are now 1 away from unlocking dev options.", ShadowToast.getTextOfLatestToast());
        assertEquals(9, ((AppSubcomponent) AppContextHolder.INSTANCE.awaitContext(app).getComponent())
                .getPreferenceValidator().getInt(PrefKey.DEVELOPER_MODE));

        screen.onItemClick(null, null, indexOf(screen, unlock), 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevOptionsActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void theMorePageHasABackArrow() {
        Application app = RuntimeEnvironment.getApplication();
        MoreActivity activity = Robolectric.buildActivity(MoreActivity.class, new Intent(app, MoreActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(activity.toolbar.getNavigationIcon());
    }

    private static int indexOf(PreferenceScreen screen, Preference preference) {
        ListAdapter adapter = screen.getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                return i;
            }
        }
        throw new AssertionError("not listed: " + preference.getKey());
    }
}

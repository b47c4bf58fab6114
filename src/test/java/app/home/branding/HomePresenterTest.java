package app.home.branding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.di.AppContextHolder;
import app.di.AppSubcomponent2;
import app.prefs.ServiceState2;

/**
 * The home screen's presenter with the app's own connection details and event bus: pausing it
 * takes its listeners off, and resuming puts them on again, once.
 */
@RunWith(RobolectricTestRunner.class)
public class HomePresenterTest {

    @Test
    public void aPausedAndResumedHomeScreenListensOnceAgain() {
        HomeFragment fragment = new HomeFragment();
        ((AppSubcomponent2) AppContextHolder.INSTANCE.awaitContext(RuntimeEnvironment.getApplication()).getComponent()).injectSecureWifiHandler(fragment);
        final int[] redirectChanges = {0};
        HomePresenter presenter = new HomePresenter(fragment.globalConfig, fragment.connectionMonitor, fragment.coordinator,
                fragment.userSession, fragment.trafficChecker, fragment.notificationHelper, fragment.connectionHelper, fragment.deviceInfo) {
            @Override
            public void onNetworkTrafficRedirectingStateChange(ServiceState2 state) {
                redirectChanges[0]++;
            }
        };

        presenter.onResume2();
        presenter.onPause();
        assertFalse(fragment.userSession.listeners.contains(presenter));

        presenter.onResume2();
        fragment.connectionHelper.post(ServiceState2.STOPPED);
        assertEquals(1, redirectChanges[0]);
        assertTrue(fragment.userSession.listeners.contains(presenter));
        presenter.onPause();
    }
}

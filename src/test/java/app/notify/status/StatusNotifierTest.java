package app.notify.status;

import com.velledex.common.config.BundledConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.melvinor.akamai.protocol.wirerepresentation.ValidatorAPI;
import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.MoboConfigInstance;

import app.account.match.ProxyService;
import app.alerts.AlertManager;
import app.cache.usage.EventBusResponseHandler;
import app.cas.stub.NullCasListener;
import app.di.ProtectionStatus;
import app.di.ProxyController;
import app.di.RawSharedPreferencesStore;
import app.prefs.NetworkPolicy;
import app.prefs.OptimizationLevelValidator;
import app.prefs.PrefDefaults;
import app.prefs.SharedPreferencesStore;
import app.prefs.paths.AppPaths;
import app.report.events.ReportEventListener;


import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The unprotected notification (id 20), as the component builds it (MobolizeModule's UiStatus
 * factory): StatusNotifier listens to the protection state (app.dns.ProtectionStatus) and posts or
 * clears the notification through the app's notification helper (AlertManager).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StatusNotifierTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private app.dns.ProtectionStatus protection;
    private StatusNotifier notifier;
    private NotificationManager notifications;

    /** The app's paths before this test, put back after it (they are process-wide). */
    private final String[][] savedPaths = new String[2][];

    @Before
    public void setUp() throws Exception {
        savedPaths[0] = new String[] {AppPaths.BIN_DIR.path, AppPaths.BIN_DIR.reportLines};
        savedPaths[1] = new String[] {AppPaths.USER_DIR.path, AppPaths.USER_DIR.reportLines};
        // the bundled config, as the app installs it at its first start
        Application app = RuntimeEnvironment.getApplication();
        BundledConfig.install(tmp);
        MoboConfigInstance.get();
        PrefDefaults defaults = new PrefDefaults();
        RawSharedPreferencesStore store = new RawSharedPreferencesStore(app, "status_notifier_test");
        SharedPreferencesStore settings = new SharedPreferencesStore(store, defaults, new OptimizationLevelValidator(defaults));
        ProxyController features = new ProxyController(settings, new EventBusResponseHandler("test"), store, defaults,
                nothing(ReportEventListener.class), nothing(NetworkPolicy.class));
        protection = new app.dns.ProtectionStatus(features, nothing(ValidatorAPI.class), nothing(ProxyService.class),
                new NullCasListener(), nothing(ReportEventListener.class), settings, ConnectionType.WIFI);
        notifier = new StatusNotifier(settings, features, new AlertManager(app, settings, null), protection,
                new NullCasListener());
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        AppPaths.BIN_DIR.setPath(savedPaths[0][0]);
        AppPaths.BIN_DIR.setDirectoryPath(savedPaths[0][1]);
        AppPaths.USER_DIR.setPath(savedPaths[1][0]);
        AppPaths.USER_DIR.setDirectoryPath(savedPaths[1][1]);
        MoboConfigInstance.reset();
    }

    @Test
    public void losingProtectionPostsTheUnprotectedNotificationAndRegainingItClearsIt() {
        protection.setOffNet(false); // off-net known: no longer initializing
        protection.setOnNet(true);   // on the protected network
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(20));

        protection.setOnNet(false);  // left it: unprotected
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(notifications).getNotification(20));
        // not registered (the connectivity monitor reports no secured account) is the reason shown
        assertEquals(ProtectionStatus.NOT_ACTIVATED, notifier.currentProtectionStatus());

        protection.setOnNet(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(20));
    }

    @SuppressWarnings("unchecked")
    private static <T> T nothing(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            Class<?> r = method.getReturnType();
            if (r == boolean.class) return Boolean.FALSE;
            if (r == long.class) return 0L;
            if (r == int.class) return 0;
            if (r == double.class) return 0.0;
            return null;
        });
    }
}

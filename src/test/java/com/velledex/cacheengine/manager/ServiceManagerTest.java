package com.velledex.cacheengine.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.cache.manager.CommandListener;
import app.cache.manager.ProxyStateListener;
import f.g.q.client.ClientInfo;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The service manager: its commands reach the running service's state receiver, and as the
 * manifest's receiver it starts the service on the enable command.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();

    @After
    public void reset() {
        // running is static, so a value set by one test would leak into the next; it is reset
        // after each test.
        ServiceManager.running = false;
    }

    private void listen() {
        // Records every command the way the service's state receiver would see it, as
        // "command:text"; a null text prints as "null".
        CacheStateReceiver receiver = new CacheStateReceiver(new CommandListener() {
            @Override
            public void onCommand(Context c, int command, int arg, String text) {
                received.add(command + ":" + text);
            }

            @Override
            public void onStateChanged(Context c, int state) {
            }
        });
        // Registered with the receiver's own intentFilter, so it hears exactly the actions the
        // service listens for.
        context.registerReceiver(receiver, receiver.intentFilter);
    }

    @Test
    public void commandsReachTheServiceReceiver() {
        listen();

        ServiceManager.sendToggleCommand(context, true);
        ServiceManager.sendToggleCommand(context, false);
        ServiceManager.setHostName(context, "ChannelServerWorker not responding");
        shadowOf(Looper.getMainLooper()).idle();

        // (the running app may send commands of its own as well)
        int enable = received.indexOf("111:null");
        // indexOf gives -1 for a command that never arrived, which breaks the ordering check.
        int disable = received.indexOf("112:null");
        int restart = received.indexOf("115:ChannelServerWorker not responding");
        assertTrue(received.toString(), enable >= 0 && enable < disable && disable < restart);
    }

    @Test
    public void enableCommandStartsTheClientsServiceOnlyWhenNotRunning() {
        // onReceive is called directly on a new instance with its fields set by hand, so no
        // injection is needed.
        ServiceManager manager = new ServiceManager();
        // The service to start comes from the client's getServiceClass; any other call on this
        // client throws.
        manager.vpnTracker = client(DevModeOverlay.DevModeOverlayService.class);
        manager.foregroundHelper = new ProxyStateListener() {
            @Override
            public boolean isEnabled() {
                return false;
            }

            @Override
            public void setEnabled(boolean enabled) {
            }
        };

        ServiceManager.running = true;
        manager.onReceive(context, ServiceManager.commandIntent(context, ServiceManager.COMMAND_ENABLE));
        // getNextStartedService removes the intent it returns, so each check sees only what the
        // call just before it started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // Not running, but the disable command: still nothing may be started.
        ServiceManager.running = false;
        manager.onReceive(context, ServiceManager.commandIntent(context, ServiceManager.COMMAND_DISABLE));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // Only enable while not running starts the client's service.
        manager.onReceive(context, ServiceManager.commandIntent(context, ServiceManager.COMMAND_ENABLE));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(started);
        assertEquals(DevModeOverlay.DevModeOverlayService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void notificationIsPostedAndCancelled() {
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The cancel below and getNotification use the same id, 2.
        ServiceManager.showNotification(context, 2, "Wi-Fi privacy", "Your connection is private",
                android.R.drawable.stat_sys_warning, new Intent(context, Object.class), false, null, true);
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("Wi-Fi privacy", shadowOf(shadowOf(notifications).getNotification(2)).getContentTitle());

        ServiceManager.cancelNotification(context, 2);
        assertEquals(0, shadowOf(notifications).size());
    }

    /**
     * Dynamic proxy for ClientInfo. Calls other than getServiceClass and isDebug throw, so a new
     * dependency of the enable path shows up as a failure.
     */
    private static ClientInfo client(final Class<?> serviceClass) {
        return (ClientInfo) Proxy.newProxyInstance(ClientInfo.class.getClassLoader(), new Class<?>[] {ClientInfo.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getServiceClass":
                            return serviceClass;
                        case "isDebug":
                            return false;
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}

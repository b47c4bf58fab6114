package com.velledex.cacheengine.manager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.velledex.cacheengine.app.wifisecurity.SecureWifiSettings;
import com.velledex.cacheengine.vpn.VpnApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import app.core.engine.component.VpnComponentImpl;
import app.prefs.PrefKey;
import server.standin.LoopbackServer;

/**
 * The captive portal check, launched as the connectivity poller launches it, runs in the
 * manifest's service: with polling on and the check URL answering 204 the network is not captive
 * any more, and the next check is scheduled.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptivePortalCheckTaskServiceTest {

    @Test
    public void checkClearsTheCaptiveStateAndSchedulesThePoll() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        VpnComponentImpl component = (VpnComponentImpl) ((VpnApplication) app).component;
        component.moboSharedPrefsProvider.get().setBoolean(PrefKey.DCP_POLLING_ENABLED, true);
        component.connectionDetailsManagerProvider.get().captive = true;

        CaptivePortalCheckTaskService.launchCaptivePortalCheck(app, component.platformRestrictionsProvider.get(),
                component.clientContextProvider.get(), "ConnJob");
        Intent started = nextCheckStarted(app);
        assertNotNull(started);
        CaptivePortalCheckTaskService service = Robolectric.buildService(CaptivePortalCheckTaskService.class, started).create().get();
        // the config's check URL answers 204: no portal
        try (LoopbackServer network = new LoopbackServer(18086, 60_000)) {
            network.handle("/generate_204", exchange -> LoopbackServer.respond(exchange, 204, null, new byte[0]));
            service.onHandleIntent(started);
        }

        assertFalse(component.connectionDetailsManagerProvider.get().captive);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent poll = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent target = shadowOf(alarm.operation).getSavedIntent();
            if ("Polling".equals(target.getStringExtra("extraInfo"))) {
                poll = target;
            }
        }
        assertNotNull(poll);
        assertFalse(poll.getBooleanExtra("extra_was_captive", true));
    }

    @Test
    public void theSecureWifiScreensRecheckStartsTheCheck() {
        Application app = RuntimeEnvironment.getApplication();
        SecureWifiSettings screen = Robolectric.buildActivity(SecureWifiSettings.class).create().get();
        screen.checkCaptivePortal(true);
        Intent started = nextCheckStarted(app);
        assertNotNull(started);
    }

    /** The next started-service intent that names CaptivePortalCheckTaskService, or null. */
    static Intent nextCheckStarted(Application app) {
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started != null && (started.getComponent() == null
                || !CaptivePortalCheckTaskService.class.getName().equals(started.getComponent().getClassName())));
        return started;
    }
}

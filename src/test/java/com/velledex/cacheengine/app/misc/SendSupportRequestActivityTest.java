package com.velledex.cacheengine.app.misc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.di.AppContextHolder;
import app.di.AppSubcomponent;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import server.standin.LoopbackServer;

/**
 * The support request screen (opened from the help screen) under the app's start: the filled form's
 * "submit" (debug files attached) posts the problem report to the report server (a loopback server,
 * named by the admin address setting).
 */
@RunWith(RobolectricTestRunner.class)
public class SendSupportRequestActivityTest {

    @Test
    public void submitPostsTheReport() throws Exception {
        try (LoopbackServer server = new LoopbackServer(30_000)) {
            AtomicReference<String> received = new AtomicReference<>();
            CountDownLatch posted = new CountDownLatch(1);
            server.handle("/", exchange -> {
                received.set(new String(LoopbackServer.readBody(exchange), StandardCharsets.UTF_8));
                LoopbackServer.respond(exchange, 200, "text/plain", "thanks".getBytes(StandardCharsets.UTF_8));
                posted.countDown();
            });
            Application app = RuntimeEnvironment.getApplication();
            PreferencesApi prefs = ((AppSubcomponent) AppContextHolder.INSTANCE.awaitContext(app).getComponent()).getPreferenceValidator();
            prefs.setString(PrefKey.ADMIN_URL, server.host() + ":" + server.port);
            prefs.setBoolean(PrefKey.PROBLEM_REPORT_SSL, false);

            SendSupportRequestActivity activity = Robolectric.buildActivity(SendSupportRequestActivity.class,
                    new Intent(app, SendSupportRequestActivity.class)).setup().get();
            activity.nameEdit.setText("Ann");
            activity.emailEdit.setText("ann@example.com");
            activity.descriptionEdit.setText("Pages load slowly");
            activity.attachExtraCheck.setChecked(true);
            activity.submitButton.performClick();

            for (int i = 0; i < 100 && posted.getCount() > 0; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                posted.await(100, TimeUnit.MILLISECONDS);
            }
            String body = received.get();
            assertTrue(String.valueOf(body), body != null && body.contains("Ann") && body.contains("Pages load slowly"));
        }
    }
}

package com.velledex.cacheengine.app.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.velledex.common.config.MoboConfigInstance;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.standin.LoopbackServer;

/**
 * The support request screen (opened from the help screen) under the app's start, with the bundled
 * config's texts: the filled form's "submit" (debug files attached) posts the problem report to the
 * report server that the bundled config names (a loopback server on its port).
 */
@RunWith(RobolectricTestRunner.class)
public class SendSupportRequestActivityTest {

    @Test
    public void submitPostsTheReport() throws Exception {
        // the report server of the bundled config (its address and port)
        try (LoopbackServer server = new LoopbackServer(MoboConfigInstance.get().getGlobal().getProblemReportServerPort(), 30_000)) {
            // Set on the server's handler thread and read here after the latch, so the body is
            // passed across threads through an AtomicReference.
            AtomicReference<String> received = new AtomicReference<>();
            // Counted down only after the report has been read and answered.
            CountDownLatch posted = new CountDownLatch(1);
            server.handle("/", exchange -> {
                received.set(new String(LoopbackServer.readBody(exchange), StandardCharsets.UTF_8));
                LoopbackServer.respond(exchange, 200, "text/plain", "thanks".getBytes(StandardCharsets.UTF_8));
                posted.countDown();
            });
            Application app = RuntimeEnvironment.getApplication();

            SendSupportRequestActivity activity = Robolectric.buildActivity(SendSupportRequestActivity.class,
                    new Intent(app, SendSupportRequestActivity.class)).setup().get();
            assertEquals("Submit", activity.submitButton.getText().toString());
            activity.nameEdit.setText("Ann");
            activity.emailEdit.setText("ann@example.com");
            activity.descriptionEdit.setText("Pages load slowly");
            // The report is sent with the debug files attached, as in the flow under test.
            activity.attachExtraCheck.setChecked(true);
            activity.submitButton.performClick();

            // Up to 100 rounds of 100 ms, about 10 s: the main looper must be idled for the
            // screen's work to go on, and the await returns early once the post arrives.
            for (int i = 0; i < 100 && posted.getCount() > 0; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                posted.await(100, TimeUnit.MILLISECONDS);
            }
            String body = received.get();
            // String.valueOf gives "null" as the message when nothing was posted; the body need
            // only contain the entered name and description.
            assertTrue(String.valueOf(body), body != null && body.contains("Ann") && body.contains("Pages load slowly"));
        }
    }
}

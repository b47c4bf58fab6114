package com.velledex.cacheengine.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.velledex.cacheengine.vpn.VpnApplication;
import com.velledex.common.config.MoboConfigInstance;

import app.core.engine.component.VpnComponentImpl;
import app.prefs.PrefKey;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.standin.LoopbackServer;

/**
 * The update check on the bundled config: the version request goes to the download URL's "ver/"
 * path, a newer version is fetched and offered in a notification, and swiping that notification
 * away reaches the manifest's update receiver (the delete intent names the app's package, as a
 * manifest receiver on the manifest's target SDK needs), which counts it. A tapped update that is
 * on disk and signed like the app goes to the installer as a content URI it may read.
 */
@RunWith(RobolectricTestRunner.class)
public class SoftwareUpdateCheckIntentServiceTest {

    @Test
    public void newerVersionIsOfferedAndItsDismissalCounted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> asked = new CopyOnWriteArrayList<>();
        int port = URI.create(MoboConfigInstance.get().getGlobal().getDownloadUrl()).getPort();
        try (LoopbackServer server = new LoopbackServer(port, 30_000)) {
            server.handle("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                asked.add(path);
                LoopbackServer.respond(exchange, 200, "text/plain",
                        (path.startsWith("/download/ver/") ? "9.9.9" : "apk").getBytes(StandardCharsets.UTF_8));
            });
            Robolectric.buildService(SoftwareUpdateCheckIntentService.class).create().get().onHandleIntent(new Intent());
        }
        assertTrue(asked.toString(), asked.get(0).startsWith("/download/ver/"));

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification offer = shadowOf(notifications).getNotification(4);
        Intent dismissed = shadowOf(offer.deleteIntent).getSavedIntent();
        assertEquals(app.getPackageName(), dismissed.getPackage());
        app.sendBroadcast(dismissed);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((VpnComponentImpl) ((VpnApplication) app).component).moboSharedPrefsProvider.get()
                .getInt(PrefKey.UPDATE_NOTIFICATION_DISMISS_TIMES));
    }

    @Test
    public void tappedUpdateIsHandedToTheInstallerAsAReadableContentUri() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SoftwareUpdateCheckIntentService service =
                Robolectric.buildService(SoftwareUpdateCheckIntentService.class).create().get();
        File apk = new File(service.getUpdateFilePath());
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), "apk".getBytes(StandardCharsets.UTF_8));
        Signature[] signers = {new Signature("0102")};
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = signers;
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = signers;

        service.onHandleIntent(new Intent().putExtra("com.velledex.cacheengine.SOFTWAREUPDATEINVOKE", true));

        Intent install = shadowOf(service).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
            assertEquals("apk", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}

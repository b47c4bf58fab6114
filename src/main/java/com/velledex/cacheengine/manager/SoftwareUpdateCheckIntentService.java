/*
 * Runs on a background worker thread as a foreground service. It either installs an update that
 * was already offered, or checks whether the server reports a version newer than the installed
 * one. A check fetches the latest version for the owner guid and records it, resetting the
 * notification counters when it is newer than the last known one. It then installs directly when
 * auto-update is on, or posts a notification whose tap sends the invoke action back here.
 * Installing downloads the package archive if absent, compares its package name and signatures
 * with the installed app, and hands it to the system installer. Injected fields are filled in
 * onCreate, so they are usable from onHandleIntent onward.
 */
package com.velledex.cacheengine.manager;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.MoboConfigInstance;

import app.alerts.AlertManager;
import app.alerts.ForegroundServiceHelper;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.VersionNumber;
import app.cache.error.WrappedException;
import app.logging.LoggerProvider;
import app.prefs.paths.AppPaths;
import app.core.engine.BaseComponent;
import app.di.AppContextHolder;
import app.cache.manager.ProxyStateListener;
import app.cache.ConnectionDetailsManager;
import f.g.q.client.ClientInfo;
import app.cache.usage.NetworkUtil;
import app.cache.usage.SoftwareUpdater;
import f.e.a.d.d.o.r.b;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.HashSet;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * This class checks to see if there is an upgrade to the SDK. If so,
 * it will trigger the upgrade process.
 */
public class SoftwareUpdateCheckIntentService extends IntentService {
    public static final Logger logger
            = LoggerProvider.INSTANCE.loggerFactory.getLogger(SoftwareUpdateCheckIntentService.class.getSimpleName());
    /**
     * Upper bound on how many times the update prompt may be offered for one version. It is read
     * once from global config at construction and compared with the count that the dismiss
     * broadcast increments.
     */
    public final int maxNotificationShowTimes;

    @Inject
    public PreferencesApi settings;
    @Inject
    public ConnectionDetailsManager connectionInfo;
    @Inject
    public ClientInfo appConfig;
    @Inject
    public ProxyStateListener serviceHelper;

    /**
     * Created in onCreate to put the service in the foreground, and released in onDestroy;
     * onHandleIntent also forwards each intent to it.
     */
    public ForegroundServiceHelper lifecycleHelper;

    public SoftwareUpdateCheckIntentService() {
        super("SoftwareUpdateCheckIntentService");
        maxNotificationShowTimes = MoboConfigInstance.get().getGlobal().getUpdateNotificationMaxShowTimes();
    }

    /**
     * If the apk doesn't exist locally, download it.
     *
     * @return true if the file exists or is downloaded successfully
     */
    public final boolean ensureUpdateDownloaded() {
        // An existing file at the update path counts as downloaded and is reused without any
        // network access; its content is checked only later, by the signature comparison in
        // installUpdate.
        File file = new File(getUpdateFilePath());
        boolean success = true;
        if (!file.exists()) {
            String local = getUpdateFilePath();
            try {
                // The URL is the base built for the owner guid, then "/", then the SDK name, which
                // is the same name used for the local file. A WrappedException while building it
                // is treated as no upgrade URL and yields false.
                String url = SoftwareUpdater.INSTANCE.buildDownloadUrl(getOwnerGuid()) + "/" + appConfig.getSdkName();
                int statusCode = NetworkUtil.downloadToFile(url, local);
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    logger.warn("SoftwareUpdate: Error downloading update, statusCode=" + statusCode);
                } else {
                    logger.warn("SoftwareUpdate: Downloaded update: " + local);
                }
                // Only HTTP 200 counts as success; any other status makes this method return
                // false.
                success = statusCode == HttpURLConnection.HTTP_OK;
            } catch (WrappedException e) {
                logger.error("No upgrade URL configured");
                success = false;
            }
        }
        return success;
    }

    /**
     * The archive path is the app's external files directory plus a separator and the SDK name, or
     * AppPaths.USER_DIR's path plus the SDK name when getExternalFilesDir returns null. Download,
     * install and leftover cleanup all rebuild this same path, so they must agree on it.
     */
    public final String getUpdateFilePath() {
        String dir = AppPaths.USER_DIR.getPath();
        File f = getExternalFilesDir(null);
        if (f != null) {
            dir = f.getAbsolutePath() + File.separator;
        }
        return new StringBuilder(dir)
                .append(appConfig.getSdkName())
                .toString();
    }

    // Gets the MCOG from the settings, falling back to the configured default
    public String getOwnerGuid() {
        // A null or empty stored owner guid falls back to the management console owner guid from
        // global config.
        String mcog = settings.getString(PrefKey.MMC_OWNER_GUID);
        if (mcog == null || mcog.length() == 0) {
            logger.error("No MCOG found - Using Acme default owner guid.");
            mcog = MoboConfigInstance.get().getGlobal().getManagementConsoleOwnerGuid();
        }
        return mcog;
    }

    /**
     * Installs an update, downloading it first if needed.
     *
     * @return always true
     */
    public boolean installUpdate() {
        // The result is true whether the install ran, the download failed, or the signature check
        // rejected the archive, so callers cannot tell these apart; both call sites here ignore
        // it.
        if (ensureUpdateDownloaded()) {
            String path = getUpdateFilePath();
            // A rejected archive is deleted, so the next attempt downloads a fresh copy instead of
            // reusing it.
            if (!isSignedAsInstalledPackage(path)) {
                logger.error("SoftwareUpdate: Downloaded update does not match the installed package signature: " + path);
                new File(path).delete();
                return true;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The package-archive MIME type sends the intent to the system installer.
            // FLAG_ACTIVITY_NEW_TASK is required here because this is called from a service, not
            // an activity. From Android 7 the archive is shared as a content URI from the app's
            // FileProvider, which the installer may read; a file URI there would be refused.
            File apk = new File(getUpdateFilePath());
            // The FileProvider authority is the package name plus ".fileprovider", which has to
            // match a provider declared for this app or getUriForFile throws.
            Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apk)
                    : Uri.fromFile(apk);
            // The four flags are distinct single bits, so adding them gives the same value as
            // OR-ing them.
            intent.setDataAndType(uri,
                    "application/vnd.android.package-archive")
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TASK +
                            Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        }
        return true;
    }

    /**
     * The archive is accepted only when it parses, declares at least one signature, carries this
     * app's package name, and has exactly the installed app's signature set, with order ignored. A
     * NameNotFoundException for the installed package yields false instead of propagating.
     */
    private boolean isSignedAsInstalledPackage(String path) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null
                    && new HashSet<>(Arrays.asList(archive.signatures))
                            .equals(new HashSet<>(Arrays.asList(installed.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Foreground start comes first; the injected fields stay null until
        // injectSoftwareUpdateCheckService runs below.
        lifecycleHelper = new ForegroundServiceHelper(this);
        lifecycleHelper.startForegroundDefault();
        // This is required to inject references using the Dependency injection
        BaseComponent injector = (BaseComponent) AppContextHolder.INSTANCE
                .getComponentContext(getApplicationContext()).getComponent();
        injector.injectSoftwareUpdateCheckService(this);
    }

    @Override
    public void onDestroy() {
        lifecycleHelper.onDestroy();
        super.onDestroy();
    }

    /**
     * Returns true only when the server version is newer than the installed versionName. Any
     * Throwable from the package lookup, version parsing or the server call is caught, logged and
     * turned into false.
     */
    boolean checkNewVersion() {
        // With the Wi-Fi-only setting, any connection type other than WIFI skips the whole check,
        // including the cleanup of leftovers.
        if (MoboConfigInstance.get().getGlobal().isSoftwareUpdateWifiOnly()) {
            ConnectionType ct = connectionInfo.getConnectionType();
            if (ct != ConnectionType.WIFI) {
                logger.warn("SoftwareUpdate: Skipping software update check, ConnectionType=" + ct);
                return false;
            }
        }
        String mcog = getOwnerGuid();
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            String currentVer = pi.versionName;
            logger.warn("SoftwareUpdate: Current version:" + currentVer);
            VersionNumber newVer = SoftwareUpdater.INSTANCE.getLatest(mcog, settings);
            logger.warn("SoftwareUpdate: Current version=" + currentVer + " MMC Vesion: " + newVer);
            if (newVer.isNewerThan(new VersionNumber(currentVer))) {
                logger.warn("SoftwareUpdate: Newer version available, Current version=" + currentVer +
                        " MMC Vesion: " + newVer);
                // LATEST_VERSION_AVAILABLE holds the newest version seen so far, and only a
                // version newer than it resets the dismiss count and last shown time. Example:
                // stored 2.1 and server 2.2 zero both counters and store 2.2; a later check still
                // reporting 2.2 leaves them alone, so the prompt limits carry over.
                VersionNumber latestknownVersion =
                        new VersionNumber(settings.getString(PrefKey.LATEST_VERSION_AVAILABLE)); // Latest known version
                if (newVer.isNewerThan(latestknownVersion)) {
                    // initialize counter for every new version
                    settings.setInt(PrefKey.UPDATE_NOTIFICATION_DISMISS_TIMES, 0);
                    settings.setLong(PrefKey.LAST_UPDATE_NOTIFICATION_SHOWN_TIME, 0);
                    settings.setString(PrefKey.LATEST_VERSION_AVAILABLE, newVer.toString());
                }
                return true;
            } else {
                // Clean up leftovers
                File file = new File(getUpdateFilePath());
                if (file.exists()) {
                    logger.warn("SoftwareUpdate: Cleaning up downloaded apk: " + file.getAbsolutePath());
                    file.delete();
                }
            }
        } catch (Throwable e) {
            logger.error("Unexpected error getting version for {}: {}", mcog, e.getMessage());
        }
        return false;
    }

    @Override
    public void onHandleIntent(Intent intent) {
        logger.warn("SoftwareUpdate: launching SoftwareUpdateCheckIntentService");
        lifecycleHelper.onHandleIntent(intent);
        // An intent with the invoke extra, built by SoftwareUpdateManager when the notification is
        // tapped, goes straight to install without checking the version again.
        boolean invokeUpdater = intent.getBooleanExtra("com.velledex.cacheengine.SOFTWAREUPDATEINVOKE", false);
        if (invokeUpdater) {
            logger.warn("SoftwareUpdate: invokeUpdater");
            installUpdate();
            return;
        }
        boolean newVersionAvailable = checkNewVersion();
        if (newVersionAvailable) {
            // Nothing further happens when ENABLED is false; it reads as true when unset.
            boolean isEnabled = settings.getBooleanDefaultTrue(PrefKey.ENABLED);
            if (isEnabled) {
                boolean shouldAutoUpdate = settings.getBoolean(PrefKey.AUTOUPDATE_ENABLED);
                if (shouldAutoUpdate) {
                    logger.warn("SoftwareUpdate: about to invoke updater");
                    installUpdate();
                } else { // if auto update disabled, prompt user to upgrade
                    // If already shown maximum times, do nothing, or if the interval since the last display hasn't passed, dont display
                    boolean shouldShowNotification = false;
                    // This count is compared with the maximum. It is zeroed for each new version
                    // and incremented only by the dismiss broadcast, not by showing the
                    // notification.
                    int updateNotificationShowCount = settings.getInt(PrefKey.UPDATE_NOTIFICATION_DISMISS_TIMES);
                    if (updateNotificationShowCount < maxNotificationShowTimes) {
                        // The first offer (count 0) shows at once. Later offers need more than the
                        // stored interval since the last shown time, and an interval of zero or
                        // less removes the wait. Example: count 1, interval 86400000, last shown
                        // 3600000 ms ago gives no notification; once the count reaches the
                        // maximum, none is shown for that version.
                        if (updateNotificationShowCount > 0) {
                            long lastNotificationDisplayTime =
                                    settings.getLong(PrefKey.LAST_UPDATE_NOTIFICATION_SHOWN_TIME);
                            long intervalTime = settings
                                    .getLong(PrefKey.UPDATE_NOTIFICATION_INTERVAL_TIME_MILLIS);
                            if (intervalTime <= 0 ||
                                    (System.currentTimeMillis() - lastNotificationDisplayTime > intervalTime)) {
                                shouldShowNotification = true;
                            }
                        } else {
                            shouldShowNotification = true;
                        }
                    } else {
                        logger.warn("SoftwareUpdate: notification already shown " + updateNotificationShowCount +
                                ", for version: " + settings.getString(PrefKey.LATEST_VERSION_AVAILABLE));
                    }
                    // The download happens before the notification, so a tap installs a local
                    // archive. If the download fails, no notification appears and the last shown
                    // time is left unchanged.
                    if (shouldShowNotification && ensureUpdateDownloaded()) {
                        // A tap fires the invoke action, which SoftwareUpdateManager turns into a
                        // start of this service with the invoke extra.
                        Intent intent2 = new Intent("com.velledex.cacheengine.SOFTWAREUPDATEINVOKE");
                        PendingIntent pendingIntent = b.h0(this, 500, intent2, 0);
                        NotificationCompat.Builder builder = AlertManager.getDefaultNotificationBuilder(this);
                        builder.setContentTitle("Update is available for " + appConfig.getClientId());
                        builder.setContentText("Press here to apply it.");
                        builder.setSmallIcon(appConfig.getConnectTimeout());
                        builder.setContentIntent(pendingIntent);
                        // Dismissing fires the dismiss action, which SoftwareUpdateManager handles
                        // by incrementing UPDATE_NOTIFICATION_DISMISS_TIMES.
                        Intent intent3 = new Intent("com.velledex.cacheengine.DISMISS_UPGRADE_NOTIFICATION_INTENT").setPackage(getPackageName());
                        PendingIntent deleteIntent = b.h0(this, 232, intent3, 0);
                        builder.setDeleteIntent(deleteIntent);
                        builder.setColor(Color.BLACK);
                        Notification notification = builder.build();
                        // Assignment replaces every flag the builder set with FLAG_AUTO_CANCEL
                        // alone, so the notification closes when tapped.
                        notification.flags = Notification.FLAG_AUTO_CANCEL;
                        NotificationManager noticeManager = (NotificationManager)
                                getSystemService(Context.NOTIFICATION_SERVICE);
                        if (noticeManager == null) {
                            logger.warn("SoftwareUpdate: NotificationManager is NULL");
                        } else { // Everything is set, set LAST_UPDATE_NOTIFICATION_SHOWN_TIME
                            // The shown time is stored only when the manager exists. Posting with
                            // id 4 replaces any earlier update notification instead of adding
                            // another.
                            settings.setLong(PrefKey.LAST_UPDATE_NOTIFICATION_SHOWN_TIME, System.currentTimeMillis());
                            noticeManager.notify(4, notification);
                        }
                    }
                }
            }
        }
    }
}

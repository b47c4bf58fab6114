/*
 * Static helpers for an Android SDK host that cover one-time process start-up, runtime permission
 * prompting, broadcast receiver wiring and device or network status strings. initApplication runs
 * under a lock and, on its first successful call only, sets storage paths through setMoboPaths,
 * restores bundled yml configs and databases into them, configures log4j and caches a
 * MelvinorModule that later calls return unchanged. Several helpers depend on that order:
 * setMoboPaths fixes the AppPaths entries that copyYmlsToAssetDirectories,
 * setWifiPrivacyInterstitialPageIcon and purgeCacheDirectory read, and the static logger used by
 * checkedGetScanResults is assigned only during initialization. Permission prompts go through
 * PermissionPrompter and the shared PendingPermissionRegistry, with preference flags recording
 * which permissions were already asked for. The remaining helpers mostly wrap platform services
 * and keep no state of their own.
 */
package com.velledex.cacheengine;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.FirebaseApp;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.manager.ManagedConfigBroadcastReceiver;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.permissions.PermissionRequestActivity;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.MoboConfigParserFactoryImpl;
import com.velledex.util.ConnectivityPoller;
import com.velledex.cacheengine.vpn.BaseVpnCacheService;

import app.alerts.ForegroundServiceHelper;
import app.alerts.NetworkUtils;
import app.alerts.ServiceStarter;
import app.proxy.ProxyMethod;
import app.proxy.WifiProxyMethod;
import app.prefs.Diagnostics;
import app.prefs.EventSink;
import app.prefs.PlatformFlags;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.ResultCallback;
import app.prefs.TextUtils2;
import app.prefs.Transform;
import app.prefs.VersionNumber;
import app.cache.error.WrappedException;
import app.logging.LoggerProvider;
import app.prefs.paths.AppPaths;
import app.util.StringUtils;
import app.bandwidth.HandlerType;
import app.di.AppSubcomponent;
import app.di.CopyAssetsDexLoader;
import app.di.DefaultDirectoryReaderFactory;
import app.di.AppContextHolder;
import app.di.MelvinorModule;
import com.app.di.PrefStore;
import app.di.PreferencesHolder;
import app.di.ValueHolder;
import app.di.WifiCaptivePortalChecker;
import app.di.ProxyController;
import app.cache.manager.ProxyControlBase;
import app.cache.manager.ProxyStateListener;
import com.app.di.manager.RedirectResult;
import app.cache.manager.ReportSink;
import app.permission.PendingPermissionRegistry;
import app.permission.CallbackPermissionHandler;
import app.permission.PermissionPrompter;
import app.permission.PermissionHandler;
import app.permission.FactoryHolder;
import app.permission.RequestCodeGenerator;
import net.rallaro.channel.SocketProtectorHolder;
import app.cache.forwarding.CaptivePortalCheck;
import app.agent.db.mapping.DomainStatisticDao;
import f.g.q.j.session.SessionManager;
import app.cache.manager.SessionException;
import app.cache.key.AgentPreferences;
import app.cache2.PurgeTask;
import f.g.q.client.ClientInfo;
import app.setup.auth.JsonUtils;
import app.logging.config.LogLevel;
import app.cache.usage.AgentSettingsStore;
import app.cache.usage.ProblemReportBackend;
import app.cache.usage.SettingsReader;
import f.g.setup.ProtectionStatusSource;

import de.mindpipe.android.logging.log4j.LogCatAppender;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.Security;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.helpers.LogLog;
import org.slf4j.Logger;

/**
 * The class has only static members, so its static fields (module, logger, registered activity
 * classes, yaml path) are process-wide state that every caller shares.
 */
@SuppressWarnings({"deprecation", "ConstantConditions"})
public class CacheUtilities {

    public static final int TRAFFIC_TAG = 0;

    // Preferences file name that initApplication passes to PreferencesHolder; the field is public
    // and not final, so any change must be made before the first initApplication call to have an
    // effect.
    public static String MELVINOR_SHAREDPREFS_FILENAME = "mobo_prefs";

    private static final String BLUETOOTH_NAME = "bluetooth_name";
    // Property names written by enableOCSPSStapling; the first is a JVM system property and the
    // second a java.security property, and both always receive the same "true" or "false" string.
    private static final String OCSP_CHECK_CERT_REVOCATION_KEY = "com.sun.net.ssl.checkRevocation";
    private static final String OCSP_ENABLED_KEY = "ocsp.enable";
    // Dex jar asset name and the subdirectory of the app data directory that installSecondaryDexes
    // passes to CopyAssetsDexLoader as the install location.
    private static final String GUAVA_DEXJAR_NAME = "guava-18.0-dex.jar";
    private static final String LIBS_DIR = "libs";
    private static final boolean CONNJOB_SCHEDULER_ENABLED = false;

    private static final String WIFI_PRIVACY_ICON_NAME = "wifi_security_icon.png";

    // Stays null until setWifiPrivacyInterstitialPageIcon builds it from BIN_DIR, so its value
    // depends on setMoboPaths having run first.
    private static String SECURE_WIFI_ICON_URL = null;

    // Bundled database assets that initApplication copies into the app databases directory, only
    // for names whose target file does not exist yet.
    private static final String[] DB_NAMES = {"cacheusage.db", "datausage.db", "domainblacklist.db", "melvinorDb.db"};

    // Null until setDomainBlacklistDialogActivityClass is called; the getter returns whatever was
    // last registered, including null.
    private static Class<?> domainBlacklistDialogActivityClass;

    // Defaults to the SDK's own PermissionRequestActivity; the setter can replace it with a client
    // subclass or with null.
    private static Class<?> permissionRequestActivityClass = PermissionRequestActivity.class;
    // Assigned only inside initApplication's first-run branch, after log4j is configured;
    // checkedGetScanResults dereferences it, so that method must not run before initialization.
    private static Logger logger;
    // Runtime path of mobo_config.yml, assigned in initApplication after setMoboPaths has fixed
    // BIN_DIR; null before that.
    public static String g_yamlPath ;

    // Lock that serializes initApplication, so concurrent callers cannot build module twice or
    // interleave log and path setup.
    private static final Object syncInit = new Object();

    // Consumed with getAndSet(false) in initApplication's version check, so a true value forces at
    // most one extra yml copy and config reload.
    private static AtomicBoolean isForceYmlCopy = new AtomicBoolean(false);
    /** Indicates if the current application is built on top of Melvinor */
    private static boolean isMoboApplication;

    /**
     * Module created once by initApplication
     */
    private static MelvinorModule module;

    /**
     * Requests the given permission if it has not been granted yet.
     * @param permission the permission to check for and request
     * @param context the context making the request
     * @param listener notified with the result of the request
     * @return true if a request was made, false if the permission is already granted
     */
    public static boolean checkPermissionState(final String permission, Context context, final CallbackPermissionHandler.Callback listener) {
        // Stays false when the permission is already held, so the result says whether a prompt was
        // started, not whether the permission ends up granted.
        boolean result = false;
        PermissionPrompter permissionChecker = new PermissionPrompter(context);
        if (!permissionChecker.hasPermission(permission)) {
            result = true;
            // The anonymous HashMap maps the single permission to a handler that forwards the
            // user's answer to listener; the pending request is kept in the shared
            // PendingPermissionRegistry until the answer arrives.
            permissionChecker.promptForPermissions(PendingPermissionRegistry.INSTANCE, new HashMap<String, PermissionHandler>() {{
                put(permission, new CallbackPermissionHandler(listener));
            }});
        }
        return result;
    }

    // The context is cast to Activity, so callers must pass an Activity. Returns false without any
    // prompt when the platform would not show a coarse-location rationale; otherwise returns true,
    // having launched the fine-location request screen only if that permission is missing and the
    // config allows prompting for it.
    public static boolean checkLanriLixScanPermission(Context context) {
        PermissionPrompter permissionChecker = new PermissionPrompter(context);
        if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity)context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return false;
        }
        if (!permissionChecker.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                && MoboConfigInstance.get().getGlobal().isPromptAccessFineLocation()) {
            BaseVpnCacheService.LOGGER.warn("WIFIBOOSTSCAN: permission needed");
            Intent intent = new Intent(context, SimplePermissionRequestActivity.class);
            // Each launch takes a new id from the shared counter via getAndIncrement, so two
            // launches in the same process carry different request ids.
            int requestCode = RequestCodeGenerator.INSTANCE.counter.getAndIncrement();
            intent.putExtra("permission", Manifest.permission.ACCESS_FINE_LOCATION);
            intent.putExtra("requestId", requestCode);
            context.startActivity(intent);
        }
        return true;
    }

    // Returns live Wi-Fi scan results when fine location is granted; otherwise, or when
    // getScanResults throws SecurityException, returns the caller's scanResults list unchanged,
    // after possibly starting a fine-location prompt whose result goes to handler.
    public static List<ScanResult> checkedGetScanResults(
            Context context, WifiManager wifiManager,
            PermissionHandler handler, List<ScanResult> scanResults, PreferencesApi preferences) {
        logger.debug("checkedGetScanResults: entered");
        PermissionPrompter permissionChecker = new PermissionPrompter(context);
        if (permissionChecker.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            logger.debug("checkedGetScanResults: hasPermission");
            try {
                return wifiManager.getScanResults();
            } catch (SecurityException e) {
                logger.error("Error invoking getScanResults", e);
            }
        }
        // Prompting is gated on the READ_PHONE_STATE_PROMPTED preference being false and on the
        // config's fine-location prompt switch; nothing here sets that flag, so the prompt repeats
        // on each call while it stays false.
        if (!preferences.getBoolean(PrefKey.READ_PHONE_STATE_PROMPTED)) {
            logger.debug("checkedGetScanResults: requesting permission");
            if (MoboConfigInstance.get().getGlobal().isPromptAccessFineLocation()) {
                permissionChecker.promptForPermissions(PendingPermissionRegistry.INSTANCE, new HashMap<String, PermissionHandler>() {{
                    put(Manifest.permission.ACCESS_FINE_LOCATION, handler);
                }});
            }
        }
        return scanResults;
    }

    // Copies every yml name from JsonUtils into BIN_DIR and overwrites existing files. For the
    // entry named mobo_config.yml the asset read is embeddedYmlFilename, so a custom embedded
    // config still lands under the standard runtime name. A file that fails to copy is only logged
    // by moveAssetToDirectory, and the loop goes on with the next name.
    public static void copyYmlsToAssetDirectories(Context context, String embeddedYmlFilename) {
            for (String filename : JsonUtils.getYmlFileNames(false)) {
                File dir;
                if ("mobo_config.yml".equals(filename)) {
                    dir = new File(AppPaths.BIN_DIR + "mobo_config.yml");
                    moveAssetToDirectory(context.getResources(), embeddedYmlFilename, dir.getAbsolutePath(), true);
                } else {
                    dir = new File(AppPaths.BIN_DIR + filename);
                    moveAssetToDirectory(context.getResources(), filename, dir.getAbsolutePath(), true);
                }
            }
    }

    /**
     * Enables/disables OCSP stapling by doing whatever JSSE requires in order to use this TLS
     * extension.
     *
     * @param enabled true to enable OCSP stapling, false to disable it
     */
    public static void enableOCSPSStapling(boolean enabled) {
        // Both settings are process-wide and are written together with the same value, so
        // revocation checking and the OCSP switch are always turned on or off as a pair.
        String enabledStr = Boolean.toString(enabled);
        System.setProperty(OCSP_CHECK_CERT_REVOCATION_KEY, enabledStr);
        Security.setProperty(OCSP_ENABLED_KEY, enabledStr);
    }

    public static String getApplicationName(Context context) {
        // Resolves the manifest's label resource id through the context, so the result follows the
        // current locale.
        return context.getString(context.getApplicationInfo().labelRes);
    }

    @SuppressLint("MissingPermission")
    public static String getDeviceName(Context ctx) throws WrappedException {
        // Sources are tried in order until one yields a non-empty name: the device_name system
        // setting on API 25 and up, then the secure and system bluetooth_name settings for apps
        // targeting API 31 or lower, then the Bluetooth adapter name. For example, an app
        // targeting API 33 on an API 24 device skips the first two steps and can only get the
        // adapter name.
        String deviceName = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            deviceName = Settings.System.getString(ctx.getContentResolver(), "device_name");
        }
        if (ctx.getApplicationContext().getApplicationInfo().targetSdkVersion <= Build.VERSION_CODES.S) {
            if (StringUtils.isEmpty(deviceName)) {
                deviceName = Settings.Secure.getString(ctx.getContentResolver(), BLUETOOTH_NAME);
            }
            if (StringUtils.isEmpty(deviceName)) {
                deviceName = Settings.System.getString(ctx.getContentResolver(), BLUETOOTH_NAME);
            }
        }
        // The adapter is asked only when the earlier lookups gave nothing and BLUETOOTH_CONNECT is
        // granted; getDefaultAdapter returns null on hardware without Bluetooth, which leaves the
        // name empty.
        if (StringUtils.isEmpty(deviceName) &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                deviceName = bluetoothAdapter.getName();
            }
        }
        // Callers must handle WrappedException for the case where every source came up empty.
        if (StringUtils.isEmpty(deviceName)) {
            throw new WrappedException();
        }

        return deviceName;
    }

    /**
     * Return the registered Activity class for displaying the domain blacklist dialog in managed client.
     *
     * @return domain blacklist dialog activity class
     */
    public static Class<?> getDomainBlacklistDialogActivityClass() {
        return domainBlacklistDialogActivityClass;
    }

    public static long getInstallationDate(Context ctx) throws PackageManager.NameNotFoundException {
        PackageManager packageManager = ctx.getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
        // firstInstallTime is in milliseconds since the epoch; NameNotFoundException from the
        // lookup is passed to the caller.
        return packageInfo.firstInstallTime;
    }

    // Flushes pending statistics before reading the newest update date, so rows not yet written
    // are counted. An SQLException yields 0, and the DAO is closed on every path, so the caller
    // hands over the DAO and must not use it afterwards.
    public static long getLastMMCPostTime(DomainStatisticDao domainStore) {
        long lastPostTime = 0;
        try {
            domainStore.flush();
            lastPostTime = domainStore.getLatestUpdateDate();
        } catch (SQLException e) {
        } finally {
            domainStore.close();
        }
        return lastPostTime;
    }

    // Builds the path under the internal files directory, for example files directory plus
    // "/Melvinor/logs/mobo.log" for the name "mobo.log"; the directories are not created here.
    public static String getLogFileName(Context ctx, String logFileName){
        StringBuilder logPath = new StringBuilder();
        logPath.append(ctx.getFilesDir().getPath());
        logPath.append(File.separator).append("Melvinor");
        logPath.append(File.separator).append("logs");
        return logPath.append(File.separator).append(logFileName).toString();
    }

    // Concatenates the three source lists in order without removing duplicates, then appends
    // coarse location only when open-Wi-Fi notification is on. The controller is only queried and
    // the sources' lists are copied into a new list.
    public static List<String> getNeededPermissions(SettingsReader settingsReader, EventSink eventSink, ProxyController wifiFeatureController, ProblemReportBackend problemReportBackend) {
        List<String> permissions = new ArrayList<>();
        List<String> readPhonePermissions = settingsReader.listKeys();
        List<String> eventSinkpermissions = eventSink.pollEvents();
        List<String> problemReportPermissions = problemReportBackend.getNames();
        permissions.addAll(readPhonePermissions);
        permissions.addAll(eventSinkpermissions);
        permissions.addAll(problemReportPermissions);

        if (wifiFeatureController.shouldNotifyOpenWifi()) {
            permissions.addAll(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION));
        }
        return permissions;
    }

    public static String getNetworkName(Context context) {
        // Switches on the ordinal of the active connection type
        switch (NetworkUtils.getActiveConnectionType(context).ordinal()) {
            // The cases rely on the declaration order of the connection type enum: ordinal 0 gives
            // the Wi-Fi display name, 1 and 4 the carrier name, 2 an empty string, and any other
            // ordinal throws, so reordering that enum changes or breaks this method.
            case 0:
                return NetworkUtils.getWifiDisplayName(context);
            case 1:
            case 4:
                return NetworkUtils.getCarrierName2(context, null, null, false);
            case 2:
                return "";
            default:
                throw new IllegalStateException("Unexpected/unsupported network type");
        }
    }

    public static Class<?> getPermissionRequestActivityClass() {
        return permissionRequestActivityClass;
    }

    @SuppressLint("MissingPermission")
    @TargetApi(17)
    public static String getPhoneStatus(Context context, ProxyMethod primaryProxyMethod, WifiProxyMethod wifiProxyMethod) {
        // Builds a multi-line diagnostic report of proxy, network, telephony, airplane-mode and
        // open-descriptor state. A SecurityException anywhere outside the guarded proxy lookup is
        // caught by the outer block, so the method then returns the part of the report built so
        // far.
        StringBuilder statusString = new StringBuilder();
        try {
            final ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            statusString.append("APN: ");
            try {
                // A SecurityException from the primary proxy status is written in place of the
                // status text, so the rest of the report still builds.
                statusString.append(primaryProxyMethod.getProxyStatus(context).message);
            } catch (SecurityException se) {
                statusString.append(se.getLocalizedMessage());
            }

            NetworkInfo activeInfo = NetworkUtils.getActiveNetworkInfo(context);

            String wifiInternetStatus;
            // Unlike the APN line, this lookup has no local catch, so a SecurityException here
            // ends the report early through the outer handler.
            wifiInternetStatus = wifiProxyMethod.getProxyStatus(context).message;

            statusString.append("\n");
            statusString.append("WiFi: ").append(wifiInternetStatus);
            statusString.append("\n");
            statusString.append("Active Network: ").append(activeInfo);
            statusString.append("\n");
            statusString.append("Network Operator: ").append(tm.getNetworkOperatorName());
            statusString.append("\n");
            statusString.append("Cellular Data State: ");
            int dataState = tm.getDataState();
            // Known TelephonyManager data states are printed by name; any other value is printed
            // raw, for example "UNKNOWN: 7".
            switch (dataState) {
                case TelephonyManager.DATA_CONNECTED:
                    statusString.append("CONNECTED");
                    break;
                case TelephonyManager.DATA_CONNECTING:
                    statusString.append("CONNECTING");
                    break;
                case TelephonyManager.DATA_DISCONNECTED:
                    statusString.append("DISCONNECTED");
                    break;
                case TelephonyManager.DATA_SUSPENDED:
                    statusString.append("SUSPENDED");
                    break;
                default:
                    statusString.append("UNKNOWN: ").append(dataState);
                    break;
            }
            statusString.append("\n");

            // The Extra and Network Type lines appear only when there is an active network; if the
            // connection detail lookup throws WrappedException the type reads UNKNOWN.
            if (activeInfo != null) {
                statusString.append("Extra: ").append(activeInfo.getExtraInfo()).append("\n");
                statusString.append("Network Type: ");
                String connectionType;
                try {
                    connectionType = NetworkUtils.getConnectionDetail(context, NetworkUtils.toConnectionType(activeInfo.getType()));
                } catch (WrappedException e) {
                    connectionType = "UNKNOWN";
                }
                statusString.append(connectionType).append("\n");
            }
            statusString.append("Data Activity: ").append(f.e.a.d.d.o.r.b.x(tm.getDataActivity())).append("\n");
            statusString.append("Phone Type: ").append(f.e.a.d.d.o.r.b.q0(tm.getPhoneType())).append("\n");
            // Reads the airplane-mode key with a default of 0, so a missing setting is reported as
            // OFF.
            boolean airplaneModeOn = Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
            statusString.append("\n");
            statusString.append("Airplane Mode: ").append(airplaneModeOn ? "ON" : "OFF");

            Process process = null;
            try {
                // Runs lsof with stderr merged into stdout and counts the output lines that
                // contain this process id between spaces, for example " 1234 ", so a longer number
                // such as 12345 does not match. An IOException only prints a stack trace and the
                // descriptor line is left out.
                ProcessBuilder pb = new ProcessBuilder("lsof");
                pb.redirectErrorStream(true);
                process = pb.start();
                InputStream in = process.getInputStream();
                InputStreamReader inReader = new InputStreamReader(in, TextUtils2.UTF8);
                BufferedReader bin = new BufferedReader(inReader);

                String str;
                int pid = android.os.Process.myPid();
                String pidString = " " + Integer.toString(pid) + " ";
                int fdsUsed = 0;
                while ((str = bin.readLine()) != null) {
                    if (str.contains(pidString)) {
                        fdsUsed++;
                    }
                }

                statusString.append("\n");
                statusString.append("Open File Descriptors: ").append(fdsUsed);

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The child process is destroyed on every path, including a failed read, so no
                // lsof process is left running.
                if (process != null) {
                    process.destroy();
                }
            }
        } catch (SecurityException e) {
            // Reports the exception through a failing diagnostic assertion, then falls through and
            // returns the partial report.
            Diagnostics.assertWithMessage(false, e.getMessage() + ": shouldn't happen");
        }

        return statusString.toString();
    }

    /**
     * Get the name of this process.
     *
     * @param context Context to use to obtain the ActivityManager.
     * @return The process name.
     */
    private static String getProcessName(Context context) throws WrappedException {
        // Finds this process by pid among the running app processes and returns its name; throws
        // WrappedException when the pid is not listed.
        final int pid = android.os.Process.myPid();
        ActivityManager localActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo checkAppProcessInfo : localActivityManager.getRunningAppProcesses()) {
            if (checkAppProcessInfo.pid == pid) {
                Log.d(CacheUtilities.class.getSimpleName(), "processName=" + checkAppProcessInfo.processName);
                return checkAppProcessInfo.processName;
            }
        }
        throw new WrappedException("No process name found for pid=" + pid);
    }

    private static String getVersion(Context context, Logger logger) {
        String moboVersionName = "0.0.0.0";
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            moboVersionName = (String) applicationInfo.metaData.get("moboSdkVerName");
            if (moboVersionName == null) {
                moboVersionName = getVersionFromVersionName(packageManager, context, logger);
            }
        } catch (Exception e) {
            logger.error("Unable to get version from package: " + e.getMessage());
        }

        return moboVersionName;
    }

    // Returns null, after logging, when the package cannot be found; callers treat that like an
    // unparsable version.
    private static String getVersionFromVersionName(PackageManager packageManager, Context context, Logger logger) {
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            logger.error("Getting the WelviZa version", e);
        }
        return null;
    }


    public static void handleBackgroundExecutionLimits(ProxyStateListener stateListener,
                                                       Context context,
                                                       ClientInfo clientInfo)
    {
        // Only on Android O and above: marks the listener enabled before handing the start intent
        // for the client's service class to ServiceStarter; on older releases nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stateListener.setEnabled(true);
            Intent startIntent = new Intent(context, clientInfo.getServiceClass());
            ServiceStarter.startServiceCompat(context, startIntent, stateListener, clientInfo);
        }
    }

    public static void handleDataWhitelistConfigChange(MoboConfig config, PreferencesApi preferences,
                                                       Context context, Class notifyActivityClass, Logger logger) {
        // Acts only when an activity class is given and the optimize whitelist is configured. A
        // stored hash of 17 against a config hash of 42 opens the activity when the update config
        // is enabled, then stores 42 either way, so the dialog appears once per config change and
        // the next call with 42 does nothing.
        if (notifyActivityClass != null && config.getGlobal().isOptimizeWhitelistConfigured()) {
            if (config.getGlobal().getDataWhitelistConfigHashCode() != preferences.getInt(PrefKey.DATA_WHITELIST_CONFIG_HASH)) {
                if (config.getGlobal().getOptimizeWhitelistUpdateConfig() != null
                        && config.getGlobal().getOptimizeWhitelistUpdateConfig().getEnabled()) {
                    logger.warn("DataWhitelistConfig has changed, showing update dialog");
                    Intent intent = new Intent(context, notifyActivityClass);
                    // NEW_TASK is needed because the context may be an application context rather
                    // than an Activity; MULTIPLE_TASK lets the activity start in a separate task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    context.startActivity(intent);
                } else {
                    logger.warn("DataWhitelistConfig has changed, but notification is turned off");
                }
                preferences.setInt(PrefKey.DATA_WHITELIST_CONFIG_HASH,
                        config.getGlobal().getDataWhitelistConfigHashCode());
            }
        }
    }

    public static boolean hasNeverPromptedPermission(String permission, PreferencesApi preferences) {
        // Only three permissions have a tracking flag; any other permission yields a null key and
        // is always reported as never prompted.
        PrefKey prefKey = null;
        if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
            prefKey = PrefKey.READ_PHONE_STATE_PROMPTED;
        } else if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission)) {
            prefKey = PrefKey.ACCESS_COARSE_LOCATION_PROMPTED;
        } else if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
            prefKey = PrefKey.ACCESS_FINE_LOCATION_PROMPTED;
        }
        return prefKey == null || !preferences.getBoolean(prefKey);
    }

    public static boolean hasReadPhoneStatePermission(Context context) {
        PermissionPrompter permissionChecker = new PermissionPrompter(context);
        return permissionChecker.hasPermission(Manifest.permission.READ_PHONE_STATE);
    }

    public static boolean hasSystemPermissions(Context context) {
        // Returns true only when both permissions are granted to this process or its caller.
        return context.checkCallingOrSelfPermission("android.permission.WRITE_APN_SETTINGS") == PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission("android.permission.CONNECTIVITY_INTERNAL") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Scenario: to be called in {@link Application#attachBaseContext(Context)}
     * <p/>
     * - configure log4j (if already configured, skip this step)
     * - set cache-engine directories (if already set, skip this step)
     * - ensure MelvinorContext is initialized
     *
     * @param app Application launching
     * @return MelvinorModule instance holding context and all application objects which
     * would allow MelvinorSDK to initialize
     */
    public static MelvinorModule initApplication(Context app) {
        BaseVpnCacheService.LOGGER.debug("initApplication with app");
        Log.d("MelvinorBaseModule","initApplication with app");
        // Delegates with isMoboApp true and no embedded yml name, so the name stored by an earlier
        // call, or mobo_config.yml, is used.
        return initApplication(app, true, null);
    }

    public static AppSubcomponent initializeComponent(Context context,
                                                      AppSubcomponent component,
                                                      ClientInfo clientInfo) {

        // Called first with the result discarded, so anything the component does when this object
        // is first requested happens before the wiring below.
        component.getPreferenceChangeListener();

        ProxyController wifiFeatureController = component.getWifiFeatureController();

        PreferencesApi pref = component.getPreferenceValidator();
        // Only when the user has not set a data savings level in the UI is the stored optimization
        // level pushed to the controller; a UI choice leaves the controller as it is.
        boolean hasUiDataLevel = pref.getBooleanOrDefault(PrefKey.DATA_SAVINGS_LEVEL_UI, false);
        if (!hasUiDataLevel) {
            String level = pref.getString(PrefKey.OPTIMIZATION_LEVEL);
            wifiFeatureController.setDataSavingsLevel(level);
        }

        component.getStateHelper();
        // The feature switch is enabled exactly when the client allows the feature for this
        // controller.
        component.getFeatureSwitch().setEnabled(clientInfo.isAllowedOn(wifiFeatureController));

        // Replaces the process-wide static client used for captive-portal checks, so every later
        // check uses this instance.
        CaptivePortalCheck.httpClient = new WifiCaptivePortalChecker(component.getHttpClient(), new SocketProtectorHolder(), context);
        // The observer and prefStore receive the redirecting state object that the redirect
        // controller returns.
        component.getRedirectObserver().redirectingState = component.getRedirectController().getRedirectingState();

        PrefStore prefStore = component.getPrefStore();
        ReportSink reportSink = component.getReportSink();

        // Ignores its argument and reports the sink's enabled flag at call time, so prefStore sees
        // later changes without being rewired.
        Transform privacyTransform = new Transform() {
            @Override
            public Object func(Object ignored) {
                return reportSink.isEnabled();
            }
        };
        prefStore.redirectingState = component.getRedirectController().getRedirectingState();
        prefStore.wifiPrivacyState = privacyTransform;

        // Pushes the current redirecting state to the tracker once, so it starts consistent before
        // any change events arrive.
        component.getRedirectTracker().onNetworkTrafficRedirectingStateChange(component.getRedirectController().getRedirectingState());
        RedirectResult.logger = component.getLogging().getLogger();

        // The value from clientInfo.getConnectTimeout() is used as the id of the foreground
        // notification created below.
        int notificationId = clientInfo.getConnectTimeout();
        PreferencesApi prefsApi = component.getPreferenceValidator();
        ProxyControlBase proxyControl = component.getProxyControl();

        ForegroundServiceHelper.createForegroundNotification(context, notificationId, prefsApi, proxyControl);

        // The redirect listener is registered on the state helper before the status reporter is
        // configured and given that same helper as its event sender.
        component.getStateHelper().registerProtectionStatusChangeListener(component.getRedirectListener());
        final AgentSettingsStore agentSettingsStore = component.getAgentSettingsStore();
        // Each connection event is cast to ConnectionType, so the monitor must deliver that type;
        // WIFI calls onJoiningWifi, and any other type is passed to onLeavingWifi.
        component.getConnectionMonitor().addConnectionListener(new ResultCallback(){
            @Override
            public void callback(Object o)
            {
                ConnectionType paramConnectionType = (ConnectionType)o;
                if (paramConnectionType == ConnectionType.WIFI) {
                    agentSettingsStore.onJoiningWifi();
                } else {
                    agentSettingsStore.onLeavingWifi(paramConnectionType);
                }

            }
        });

        ProtectionStatusSource protectionStatus = component.getProtectionStatus();
        component.getStatusReporter().applyConfig(protectionStatus);

        component.getStatusReporter().setEventSender(component.getStateHelper());

        // The connectivity receiver is registered only when a MelvinorContext has already been
        // set.
        if (AppContextHolder.INSTANCE.getContext() != null) {
            // Registers a receiver that only logs connectivity actions and, on Android N and
            // above, initializes the connectivity poller.
            setupMelvinorContextApplication(context);
        }

        return component;
    }

    public static void installSecondaryDexes(Context context) {
        try {
            // Installs the dex jar asset into the libs directory under the app data directory; a
            // NameNotFoundException for the app's own package is rethrown unchecked.
            CopyAssetsDexLoader.installAssetDex(context,
                    GUAVA_DEXJAR_NAME,
                    context.getPackageManager()
                            .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                            .dataDir  + File.separator + LIBS_DIR);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    // True when the process name equals the package name, which Android uses for an app's default
    // process; if no name is found it fails a diagnostic assertion and still returns true.
    private static boolean isMainProcess(Context context) {
        try {
            String processName = getProcessName(context);
            return context.getPackageName().equals(processName);
        } catch (WrappedException e) {
            Diagnostics.assertWithMessage(false, e.getMessage());
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static BroadcastReceiver makePowerManagerReceiver(final org.slf4j.Logger logger) {
        // The receiver is returned unregistered and reacts to three actions. Entering idle sends
        // command 122 and leaving sends 123. A power-save change sends 125 when power save is on
        // and the app is not exempt from battery optimizations, otherwise 126. A whitelist change
        // sends a command only while power save is on: 126 if exempt, 125 if not.
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                if (intent.getAction().equals(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)) {
                    PowerManager powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
                    if (powerManager.isDeviceIdleMode()) {
                        logger.warn("Entering Doze mode");
                        ServiceManager.sendCommand(ctx, 122);
                    } else {
                        logger.warn("Leaving Doze mode");
                        ServiceManager.sendCommand(ctx, 123);
                    }
                } else if (intent.getAction().equals(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)) {
                    PowerManager powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
                    // Because exemption is checked here too, an exempt app gets 126 even while
                    // power save is on.
                    if (powerManager.isPowerSaveMode() && !powerManager.isIgnoringBatteryOptimizations(ctx.getPackageName())) {
                        logger.warn("Power save mode on");
                        ServiceManager.sendCommand(ctx, 125);
                    } else {
                        logger.warn("Power save mode off");
                        ServiceManager.sendCommand(ctx, 126);
                    }
                } else if (intent.getAction().equals("android.os.action.POWER_SAVE_WHITELIST_CHANGED")) {
                    logger.warn("Power save whitelist changed");
                    PowerManager powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
                    if (powerManager.isPowerSaveMode()) {
                        if (powerManager.isIgnoringBatteryOptimizations(ctx.getPackageName())) {
                            ServiceManager.sendCommand(ctx, 126);
                        } else {
                            ServiceManager.sendCommand(ctx, 125);
                        }
                    }
                }
            }
        };
    }

    public static void migrateFromOdbToPreferences(PreferencesApi pref,
                                                   SessionManager sessionManager,
                                                   DomainStatisticDao domainStore) {
        // Skipped once ODB_REMOVED reads true. The flag is written last, after preferences are
        // saved and the purge thread has started, so a SessionException or WrappedException leaves
        // it unset and the migration runs again next time.
        if (!pref.getBooleanDefaultTrue(PrefKey.ODB_REMOVED)) {
            try {
                sessionManager.initialize(true, true, null);
                AgentPreferences prefs = sessionManager.getPreferencesManager().get();
                // getLastMMCPostTime closes domainStore, so the DAO cannot be used after this
                // step.
                prefs.lastMmcPostTime = getLastMMCPostTime(domainStore);
                migrateMMCGuidsFromODB(prefs, pref);
                sessionManager.getPreferencesManager().savePreferences(prefs);
                purgeCacheDirectory();
                pref.setBoolean(PrefKey.ODB_REMOVED, true);
            } catch (SessionException e) {
                BaseVpnCacheService.LOGGER.error("ODB migration failed", e);
                Diagnostics.assertTrue(false);
            } catch (WrappedException e) {
                BaseVpnCacheService.LOGGER.error("ODB migration failed", e);
                Diagnostics.assertTrue(false);
            }
        }
    }

    public static void migrateMMCGuidsFromODB(AgentPreferences preferences, PreferencesApi pref) {
        // Copies the agent id and both GUIDs from the preference store into the agent preferences;
        // the caller persists them afterwards.
        preferences.agentOid = pref.getLong(PrefKey.AOID);
        preferences.agentGuid = pref.getString(PrefKey.MMC_AGENT_GUID);
        preferences.ownerGuid = pref.getString(PrefKey.MMC_OWNER_GUID);
    }

    // outputDirectory is used as the full path of the target file. Returns true only after a
    // complete copy; returns false when overwriting is off and the target exists, when the asset
    // is missing, when the target cannot be opened, or when copying fails.
    public static boolean moveAssetToDirectory(Resources res, String assetFileName, String outputDirectory, boolean overWriteDB) {

        if (!overWriteDB) {
            File dbFile = new File(outputDirectory);
            if (dbFile.exists())
                return false;
        }

        AssetManager assetManager = res.getAssets();
        InputStream in;
        try {
             in = assetManager.open(assetFileName);
        } catch (IOException ex) {
            Log.e("CacheUtilities", "Asset '" + assetFileName + "' not found \nl"+ex.getMessage());
            return false;
        }

        OutputStream out;
        try {
            out = new FileOutputStream(outputDirectory);
        } catch (FileNotFoundException e) {
            Log.e("CacheUtilities", "File '" + outputDirectory + "' not found \nl"+e.getMessage());
            return false;
        }

        // Copies in 1024-byte chunks until read returns -1, writing only the bytes actually read,
        // so the last partial chunk is not padded.
        byte[] buffer = new byte[1024];
        int read;
        try {
            while ((read = in.read(buffer)) != -1) {
              out.write(buffer, 0, read);
            }
            out.flush();
        }
       catch (IOException ex) {
            Log.e("CacheUtilities", "ERROR copying Asset '" + assetFileName + "' to file '" +
                    outputDirectory + "' \nl" + ex.getMessage());
            return false;
       } finally {
             try {
                in.close();
             } catch (IOException e) {
                  Log.e("CacheUtilities","Close(in) failed",e);
             }
            try {
                  out.close();
            } catch (IOException e) {
                  Log.e("CacheUtilities","Close(out) failed",e);
            }
        }

        Log.i("CacheUtilities", "Copied " + assetFileName + " to " + outputDirectory);
        return true;
    }

    public static boolean promptForPostNotification(PreferencesApi prefs) {
        // True only on API 33 and above while POST_NOTIFICATION_PERM_PROMPTED is false; this
        // method does not set the flag.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !prefs.getBoolean(PrefKey.POST_NOTIFICATION_PERM_PROMPTED);
    }

    public static boolean promptPermissions(Context context, List<String> neededPermissions, final PreferencesApi preferences) {
        // Delegates with forced false, so permissions already prompted once are not asked again.
        return promptPermissions(context, neededPermissions, preferences, false);
    }

    /**
     * Renames the entries of the cache directory and deletes them on a background thread.
     */
    private static void purgeCacheDirectory() {
        // Renames each cache entry before deletion so that the deletion, which runs on a new
        // thread, works on the renamed entries; an entry that fails to rename is purged under its
        // original name. A missing cache directory gives a null listing and nothing happens. The
        // method returns before any file is deleted.
        DefaultDirectoryReaderFactory fileDirectoryReaderFactory = new DefaultDirectoryReaderFactory();
        File[] files = new File(AppPaths.CACHE_DIR.getPath()).listFiles();
        if (files != null) {
            List<File> renameFiles = new ArrayList<>(files.length);
            for (File file : files) {
                File renamed = new File(AppPaths.CACHE_DIR.getPath() + File.pathSeparator + "_purge-" + file.getName());
                if (!file.renameTo(renamed)) {
                    renameFiles.add(file);
                } else {
                    renameFiles.add(renamed);
                }
            }
            PurgeTask purgeTask = new PurgeTask(renameFiles, fileDirectoryReaderFactory);
            new Thread(purgeTask).start();
        }
    }

    /**
     * Registers a broadcast receiver to be notified when the connectivity changes and, on
     * Android N and above, initializes the connectivity poller.
     * <p/>
     * Does not unregister the receiver.
     *
     * @param cnt context used for the registration
     * @param mConnectivityReceiver receiver to register
     * @return false if the poller could not be initialized, otherwise true only when nothing was registered
     */
    public static boolean registerForConnectivityAction(Context cnt, BroadcastReceiver mConnectivityReceiver) {
        boolean unregister;
        // Only a non-null context and receiver lead to registration; the receiver is never
        // unregistered here.
        if(cnt != null && mConnectivityReceiver != null) {
            IntentFilter intentFilterWifi = new IntentFilter();
            intentFilterWifi.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            cnt.registerReceiver(mConnectivityReceiver, intentFilterWifi);

            unregister = false;
        } else {
            unregister = true;
        }

        // The poller is initialized on Android N and above even when nothing was registered. The
        // results are: registered with poller ready gives false, registered with poller failing
        // gives false, and nothing registered with poller ready gives true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!ConnectivityPoller.initialize(cnt.getApplicationContext())) {
                return false;
            }
        }

        return unregister;
    }

    public static void registerForServiceManagerActions(ProxyController wifiFeatureController, Context cnt, BroadcastReceiver mConnectivityReceiver, org.slf4j.Logger logger, String appName) {

        // Does nothing when either argument is null; the app name is written at warn level as a
        // marker for the registration.
        if(cnt != null && mConnectivityReceiver != null){
            logger.warn(appName);

            // Register for connectivity change
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            // Register For AP status change
            intentFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");

            // Register for LOCATION Service status change
            intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);

            // Scan results are added only if open-Wi-Fi notification is on when this runs, so a
            // later change to that setting needs a new registration.
            if (wifiFeatureController.shouldNotifyOpenWifi()) {
                intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            }

            intentFilter.addAction(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED);

            // One filter holds every action, so a single registration covers them all and a single
            // unregister removes them all.
            cnt.registerReceiver(mConnectivityReceiver, intentFilter);
        }
    }

    // Shows a non-cancelable error dialog whose OK button has an empty listener; the button press
    // still dismisses it. Any exception, such as the window error raised when the context is not
    // an Activity, is only logged.
    public static void reportFailure(String label, final Context cnt) {
        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(cnt)
                    .setTitle("Error").setMessage(label);
            alertDialog.setCancelable(false).setPositiveButton(cnt
                    .getString(android.R.string.ok), new
                    DialogInterface
                            .OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
        } catch (Exception e) {
            BaseVpnCacheService.LOGGER.warn("Report Failure Exception: {}", e.getMessage());
        }

    }

    // Exceptions from unregistering, such as for a receiver that is not registered, are swallowed,
    // so this can be called more than once for the same receiver.
    public static void safeUnregisterReceiver(Context cnt, BroadcastReceiver mConnectivityReceiver) {
        if (cnt != null && mConnectivityReceiver != null) {
            try {
                cnt.unregisterReceiver(mConnectivityReceiver);
            } catch (Exception e) {
                //ignore this
            }
        }

    }

    public static void setDomainBlacklistDialogActivityClass(Class<?> domainBlacklistDialogActivityClass) {
        CacheUtilities.domainBlacklistDialogActivityClass = domainBlacklistDialogActivityClass;
    }

    /**
     * Sets the log level based on value stored in preferences.
     *
     * @param p Shared preference containing app preferences
     * @return the LogLevel that was set, never {@code null}.
     */
    private static LogLevel setLoggingLevel(SharedPreferences p) {
        // The config level name is mapped with valueOf, and a null or unknown name falls back to
        // DEFAULT. The log_level preference then overrides it by numeric code; when that
        // preference is absent the config level's own code is parsed instead, and a non-numeric
        // stored value keeps the config level.
        String loggingLevelConfig = MoboConfigInstance.get().getGlobal().getLogLevel();
        LogLevel loggingLevelValue = LogLevel.OFF;
        if (loggingLevelConfig == null) {
            loggingLevelValue = LogLevel.DEFAULT;
        } else {
            try {
                loggingLevelValue = LogLevel.valueOf(loggingLevelConfig);
            } catch (IllegalArgumentException e) {
                loggingLevelValue = LogLevel.DEFAULT;
            }
        }

        String loggingLevel = loggingLevelValue.code;
        loggingLevel = p.getString("log_level", loggingLevel);
        if (loggingLevel != null) {
            try {
                int llv = Integer.parseInt(loggingLevel);
                loggingLevelValue = LogLevel.fromValue(llv);
            } catch (NumberFormatException nfe) {
            }
        }
        LoggerProvider provider = LoggerProvider.INSTANCE;

        // The resolved level is applied through the shared LoggerProvider factory, so every logger
        // it hands out follows this level.
        provider.loggerFactory.setLevel2(loggingLevelValue);
        provider.loggerFactory.applyLevel();

        return loggingLevelValue;
    }

    /**
     * Sets the path to standard cache directories used by *both* CacheService and
     * WelviZa. If "shouldSaveToSdCard" is true, set path to the external files directory if
     * available, otherwise set to internal directories.
     *
     * @param context the context used to derive cache directories
     * @param shouldSaveToSdCard
     *            flag indicating whether cache should be placed on sdcard
     */
    public static void setMoboPaths(Context context, boolean shouldSaveToSdCard) {
        // Derives each directory from the app's files directory and records it both as a system
        // property and in AppPaths. For example, with shouldSaveToSdCard true but no external
        // storage mounted, getExternalFilesDir returns null and the cache falls back to the
        // internal Melvinor directory.
        File filesDir = context.getFilesDir();
        String filesPath = filesDir.getPath();

        // getDatabasePath does not need the database to exist; only its parent directory is kept.
        String dbPath = context.getDatabasePath("datausage.db").getParent();
        String userDir = filesPath + File.separator + "Melvinor";
        System.setProperty("mobo_user_dir", userDir);

        String cacheDir;
        if (shouldSaveToSdCard) {
            File externalFilesDir = context.getExternalFilesDir(null);
            String externalFilesPath = null;
            if (externalFilesDir != null) {
                externalFilesPath = externalFilesDir.getAbsolutePath();
            }
            if (externalFilesPath != null) {
                cacheDir = externalFilesPath + File.separator + "Melvinor";
            } else {
                cacheDir = filesPath + File.separator + "Melvinor";
            }
        } else {
            cacheDir = filesPath + File.separator + "Melvinor";
        }


        System.setProperty("mobo_cache_dir", cacheDir);
        System.setProperty("mobo_db_dir", dbPath);
        AppPaths.DATABASE_DIR.setPath(dbPath);
        AppPaths.DATABASE_DIR.setDirectoryPath(dbPath + File.separator);

        String runtimeDir = filesPath + File.separator + "Melvinor" + File.separator + "runtime";
        System.setProperty("mobo_runtime_dir", runtimeDir);

        // The shared_prefs directory is taken as a sibling of the files directory under the app
        // data directory.
        String prefDir = filesDir.getParent() + File.separator + "shared_prefs" + File.separator;
        AppPaths.SHARED_PREFS_DIR.setPath(prefDir);
        AppPaths.SHARED_PREFS_DIR.setDirectoryPath(prefDir);

        AppPaths.USER_DIR.setPath(userDir);
        AppPaths.USER_DIR.setDirectoryPath(userDir + File.separator);

        AppPaths.CACHE_DIR.setPath(cacheDir);
        AppPaths.CACHE_DIR.setDirectoryPath(cacheDir + File.separator);

        AppPaths.BIN_DIR.setPath(runtimeDir);
        AppPaths.BIN_DIR.setDirectoryPath(runtimeDir + File.separator);

        // Creates the runtime directory and its Melvinor parent; when the cache directory is
        // internal it is that parent, so it exists before the marker below is created.
        File nmfile = new File(runtimeDir + File.separator);
        nmfile.mkdirs();

        // Add the .nomedia marker to the cache directory.
        try {
            // The marker makes the media scanner skip the directory; createNewFile throws
            // IOException if the cache directory does not exist yet, which is only printed.
            File nomediaFile = new File(cacheDir + File.separator + ".nomedia");
            nomediaFile.createNewFile();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Configures the client implementation of the {@link PermissionRequestActivity}. The resulting value will be
     * registered by this SDK so it can be launched as needed to request permissions from the user.
     *
     * @param permissionRequestActivityClass new implementation of the permission request activity class for use
     *                                       by this SDK, can be {@code null} to discard any previously registered
     *                                       implementation.
     */
    public static void setPermissionRequestActivityClass(Class<?> permissionRequestActivityClass) {
        CacheUtilities.permissionRequestActivityClass = permissionRequestActivityClass;
    }

    /**
     * Set the path for the wifi_security_icon.png file.
     *
     * @param context
     * @param overWriteIcon True when icon need to be overwriten
     */
    public static void setWifiPrivacyInterstitialPageIcon(Context context, boolean overWriteIcon) {
        // Built from BIN_DIR, so setMoboPaths must already have run; the icon is copied only when
        // overWriteIcon is true or the file is missing.
        SECURE_WIFI_ICON_URL = AppPaths.BIN_DIR + File.separator + WIFI_PRIVACY_ICON_NAME;
        HandlerType assetResourceHandler = HandlerType.ASSETS;
        // strip the leading '/' off the files dir path
        String baseDir = context.getApplicationContext().getFilesDir().getAbsolutePath().replaceFirst("/", "");
        String dirPath = baseDir + File.separator + "Melvinor" + File.separator + "runtime" +File.separator;
        // The assets handler root becomes the runtime directory path without its leading slash and
        // with a trailing separator.
        assetResourceHandler.localRoot = dirPath;
        moveAssetToDirectory(context.getResources(), WIFI_PRIVACY_ICON_NAME, SECURE_WIFI_ICON_URL, overWriteIcon);
    }

    private static void setupMelvinorContextApplication(Context context) {
        // The registration result is ignored and the receiver is never unregistered; it only logs
        // each action it receives.
        registerForConnectivityAction(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                BaseVpnCacheService.LOGGER.warn("Received connectivity action={}", intent.getAction());
            }
        });
    }
    private static void startSoftwareUpdateManager(Context context) {
        Intent intent = new Intent("com.velledex.cacheengine.SOFTWAREUPDATECHECK");
        // Setting the package limits the intent to services in this app's own package.
        intent.setPackage(context.getPackageName());
        context.startService(intent);
    }

    public static boolean promptPermissions(Context context, List<String> neededPermissions, final PreferencesApi preferences, boolean forced) {
        // Builds one handler per missing permission, and only for the three permissions the config
        // allows prompting for. Each needs forced or a never-prompted flag, and fine location also
        // needs NOTIFY_OPEN_WIFI unless forced. For example, with READ_PHONE_STATE missing and
        // never prompted and CAMERA missing, only READ_PHONE_STATE is prompted and the result is
        // true; other permissions are never prompted.
        PermissionPrompter permissionChecker = new PermissionPrompter(context);
        HashMap<String, PermissionHandler> permissionsToHandlers = new HashMap<>();
        for (String permission : neededPermissions) {
            if (!permissionChecker.hasPermission(permission)) {
                PermissionHandler handler = null;
                if (permission.equals(Manifest.permission.READ_PHONE_STATE) &&
                        MoboConfigInstance.get().getGlobal().isPromptReadPhoneState() &&
                        (forced || hasNeverPromptedPermission(permission, preferences))) {
                    handler = FactoryHolder.INSTANCE.getFactory().createHandler(context, preferences, "android.telephony.TelephonyManager.getLine1Number");
                } else if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) &&
                        MoboConfigInstance.get().getGlobal().isPromptAccessFineLocation() &&
                        (forced || (preferences.getBoolean(PrefKey.NOTIFY_OPEN_WIFI)
                                && hasNeverPromptedPermission(permission, preferences)))) {
                    handler = FactoryHolder.INSTANCE.getFactory().createHandler(context, preferences, Manifest.permission.ACCESS_FINE_LOCATION);
                } else if (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION) &&
                        MoboConfigInstance.get().getGlobal().isPromptAccessCoarseLocation() &&
                        (forced || hasNeverPromptedPermission(permission, preferences))) {
                    handler = FactoryHolder.INSTANCE.getFactory().createHandler(context, preferences, Manifest.permission.ACCESS_COARSE_LOCATION);
                }
                if (handler != null) {
                    permissionsToHandlers.put(permission, handler);
                }
            }
        }
        // All selected permissions go into a single prompt, and the result is true only when that
        // prompt was started.
        if (!permissionsToHandlers.isEmpty()) {
            permissionChecker.promptForPermissions(PendingPermissionRegistry.INSTANCE, permissionsToHandlers);
            return true;
        }
        return false;
    }

    /**
     * Scenario: to be called in {@link Application#attachBaseContext(Context)}
     * <p/>
     * - configure log4j (if already configured, skip this step)
     * - set cache-engine directories (if already set, skip this step)
     * - ensure MelvinorContext is initialized
     *
     * @param app Application launching
     * @param embeddedYmlFilename Embedded yml filename
     * @return MelvinorModule instance holding context and all application objects which
     * would allow MelvinorSDK to initialize
     */

    public static MelvinorModule initApplication(Context app, String embeddedYmlFilename) {
        // Delegates with isMoboApp true; a non-null name is stored in preferences by the first-run
        // branch.
        return initApplication(app, true, embeddedYmlFilename);
    }

    /**
     * Scenario: to be called in {@link Application#attachBaseContext(Context)}
     * <p/>
     * - configure log4j (if already configured, skip this step)
     * - set cache-engine directories (if already set, skip this step)
     * - ensure MelvinorContext is initialized
     *
     * @param app               Android application context that is launching
     * @param isMoboApp         If this is a Melvinor application (instance passed is of type MelvinorContext
     * @param embeddedYmlFilename Embedded yml filename
     * @return MelvinorModule instance holding context and all application objects which
     * would allow MelvinorSDK to initialize
     */
    @SuppressLint("SdCardPath")
    public static MelvinorModule initApplication(Context app, boolean isMoboApp,
                                                 String embeddedYmlFilename) {
        AppContextHolder melvinorContextHolder = AppContextHolder.INSTANCE;
        // The whole body runs under syncInit. The first call builds module, and later calls repeat
        // only the Firebase and context steps before returning the cached module.
        synchronized (syncInit) {
            Long startTime = System.currentTimeMillis();
            BaseVpnCacheService.LOGGER.debug("initApplication elapsedTime started");
            String tag = "CacheUtilities";
            Log.d(tag, "initApplication elapsedTime started");

            Log.d("CacheUtilities", "initApplication: initializing FirebaseApp");
            FirebaseApp.initializeApp(app);

            // Whether the MelvinorContext was set by this call
            boolean isMelvinorContextSet = false;
            // Mobo mode needs both the flag and an app object implementing ValueHolder; otherwise
            // a context must already be in the holder, which is checked only by a diagnostic
            // assertion.
            isMoboApplication = isMoboApp && app instanceof ValueHolder;

            if (isMoboApplication) {
                isMelvinorContextSet = melvinorContextHolder.setContext((ValueHolder) app);
            } else {
                Diagnostics.assertWithMessage(melvinorContextHolder.getContext()!=null,
                        "MelvinorContext not initialized, ensure it is set in your Application.attachBaseContext() method");
            }

            // A null module marks initialization as not done; an exception thrown before module is
            // assigned leaves it null, so the next call retries the whole setup.
            if (module == null){

                Log.d("CacheUtilities","app.getApplicationContext()");
                Context applicationContext = app.getApplicationContext();

                Diagnostics.debugEnabled = false;
                // Strict mode is set from whether the device reports the named system feature.
                PlatformFlags.strict = applicationContext.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");

                JsonUtils.packageName = applicationContext.getPackageName();

                PreferencesHolder mPreferencesHolder = new PreferencesHolder(
                        app,
                        MELVINOR_SHAREDPREFS_FILENAME,
                        PlatformFlags.enabledFlag);

                SharedPreferences p = mPreferencesHolder.getPreferences();

                System.setProperty("model_name", Build.MODEL);

                Log.d("CacheUtilities","setMoboPaths");
                // Set internal or sdcard cache directories
                CacheUtilities.setMoboPaths(app,p.getBoolean("savetosd", false));

                // A non-null name is persisted and the stored name is read back, so later calls
                // without a name keep using the last one given, and mobo_config.yml is used only
                // when none was ever stored.
                if (embeddedYmlFilename != null)
                    p.edit().putString("embedded_yml_filename", embeddedYmlFilename).apply();
                embeddedYmlFilename = p.getString("embedded_yml_filename", "mobo_config.yml");
                g_yamlPath = AppPaths.BIN_DIR+File.separator + "mobo_config.yml";

                // navigated is written as false only on a fresh setup where the key is absent and
                // no runtime config file exists yet.
                if (!p.contains("navigated") &&
                        !new File(g_yamlPath).exists())
                    p.edit().putBoolean("navigated", false).apply();

                boolean corruptConfigFile = false;

                // Reading the global section once probes the runtime config; an
                // IllegalStateException is treated as corruption, and the bundled yml files are
                // copied back before the config is read again.
                try {
                    // Check for any possible corruption
                    MoboConfigInstance.setConfigParserFactory(new MoboConfigParserFactoryImpl());
                    MoboConfigInstance.get().getGlobal();
                } catch (IllegalStateException e) {
                    corruptConfigFile = true;
                    // Copy the bundled YML files back to the runtime directory
                    copyYmlsToAssetDirectories(applicationContext, embeddedYmlFilename);
                }


                try {
                    // Only the directory path of USER_DIR is overridden; its plain path and the
                    // mobo_user_dir property keep the values from setMoboPaths, and a
                    // WrappedException keeps both.
                    String userDirFromConfig = MoboConfigInstance.get().getGlobal().getUserDir();
                    AppPaths.USER_DIR.setDirectoryPath(userDirFromConfig);
                } catch (WrappedException e) {
                }

                if (corruptConfigFile) {
                    // After a corrupt config the current time is recorded as the last shutdown
                    // timestamp.
                    p.edit().putLong("pref_last_shutdown_timestamp", System.currentTimeMillis()).apply();
                }

                String logFilePattern = "mobo.log";
                String logfileName = CacheUtilities.getLogFileName(app, logFilePattern);
                Level appLogLevel = Level.DEBUG;
                Level encompassingLevel = Level.WARN;
                // The pid is fixed into the pattern at setup time, so every line written by this
                // process carries it.
                String conversionPattern = "%d{ISO8601} " + android.os.Process.myPid() + " %p %c{1} (%t) - %x%m%n";
                int maxLogFiles = MoboConfigInstance.get().getGlobal().getMaxLogFiles();
                Category rootLogger = org.apache.log4j.Logger.getRootLogger();
                // Resetting removes any appenders and levels configured earlier, so only the two
                // appenders added below remain on the root logger.
                LogManager.getLoggerRepository().resetConfiguration();
                LogLog.setInternalDebugging(false);

                Category fileRootLogger = org.apache.log4j.Logger.getRootLogger();
                PatternLayout patternLayout = new PatternLayout(conversionPattern);
                RollingFileAppender fa;
                try {
                    fa = new RollingFileAppender(patternLayout, logfileName);
                } catch (IOException e) {
                    throw new RuntimeException("Exception configuring log system", e);
                }

                // Each file rolls over at 5 * 1024 * 1024 = 5,242,880 bytes and maxLogFiles
                // backups are kept; with 3 backups up to four files, about 20 MiB, can exist.
                fa.setMaxBackupIndex(maxLogFiles);
                fa.setMaximumFileSize(5 * 1024 * 1024);
                // Immediate flush writes every event straight to the file, so the last lines
                // before a crash are kept.
                fa.setImmediateFlush(true);
                fileRootLogger.addAppender(fa);

                // Logcat gets only the message, since logcat records its own time, tag and level.
                org.apache.log4j.Logger.getRootLogger().addAppender(new LogCatAppender(new PatternLayout("%m%n")));

                // The root logger is set to WARN here; setLoggingLevel then applies the resolved
                // level through LoggerProvider.
                rootLogger.setLevel(encompassingLevel);

                // Setting the logging level based on the logging level set from UI
                // or the config file.
                LogLevel level = CacheUtilities.setLoggingLevel(p);
                // The static logger becomes available from here on, which is why helpers that use
                // it must run after initialization.
                CacheUtilities.logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(CacheUtilities.class.getName());
                Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(app.getClass().getSimpleName());
                logger.info("Logging level set to: " + level);

                if (logger.isDebugEnabled()) {
                    logger.debug("mobo_cache_dir: " + System.getProperty("mobo_cache_dir"));
                    logger.debug("mobo_db_dir: " + System.getProperty("mobo_db_dir"));
                    logger.debug("mobo_user_dir: " + System.getProperty("mobo_user_dir"));
                    logger.debug("mobo_runtime_dir: " + System.getProperty("mobo_runtime_dir"));
                }

                // Block of code for getting version name from AndroidManifest
                String moboVersionName = getVersion(applicationContext, logger);

                // The version string is applied to MoboConfig only when it parses; a
                // ParseException leaves the current version unset and is only logged.
                VersionNumber moboSdkVerName;
                try {
                    moboSdkVerName = new VersionNumber(moboVersionName);
                    logger.debug("Setting version: " + moboSdkVerName.toString());
                    MoboConfig.setCurrentVersion(moboVersionName);
                } catch (ParseException e) {
                    logger.error("Invalid version, ignoring: " + moboVersionName);
                }

                PackageInfo packageInfo;
                try {
                    packageInfo = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);

                    String oldAppVersion = null;
                    String newAppVersion = packageInfo.versionName;
                    oldAppVersion = p.getString("app_version", oldAppVersion);
                    // The ymls are copied and the config reloaded on a first run with no stored
                    // version, on any version change, or when the force flag is pending. Because
                    // of short-circuiting the flag is only consumed when the versions match. For
                    // example, a stored "2.1" against an installed "2.2" copies, and the next
                    // start with "2.2" logs "Version unchanged".
                    if (oldAppVersion == null || !oldAppVersion.equals(newAppVersion) || isForceYmlCopy.getAndSet(false)) {
                        p.edit().putString("app_version", newAppVersion).apply();
                        logger.warn("New install or upgrade: " + newAppVersion);
                        // Overwrites the runtime ymls with the bundled ones, so edits made to them
                        // at runtime are replaced on upgrade.
                        copyYmlsToAssetDirectories(applicationContext, embeddedYmlFilename);
                        // Reloading before storing the hash makes the saved whitelist hash
                        // describe the newly copied config.
                        MoboConfigInstance.reload();
                        // Save the hash of the data whitelist config
                        p.edit().putInt("data_config_whitelist_hash",
                                MoboConfigInstance.get().getGlobal().getDataWhitelistConfigHashCode()).apply();
                    } else {
                        logger.debug("Version unchanged");
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    logger.error("Unable to read version for pkg: " + applicationContext.getPackageName());
                }

                // Assigned only after config, logging and version handling are done; from now on
                // every call returns this instance.
                module = new MelvinorModule(applicationContext, mPreferencesHolder);
                String targetDb;
                // Databases go to the databases folder under the app data directory.
                String dbPath = app.getApplicationInfo().dataDir + "/databases/";

                // Copy the bundled databases
                for (String db : DB_NAMES) {
                    // Each bundled database is copied only when its target is missing, so existing
                    // user data is kept.
                    targetDb = dbPath + db;
                    // overWriteDB is false, so existing databases are kept and only missing ones
                    // are copied from the bundle.
                    moveAssetToDirectory(applicationContext.getResources(), db, targetDb, false);
                }
                // Turns OCSP stapling on for the whole process on every first initialization.
                CacheUtilities.enableOCSPSStapling(true);

                // Starts the update-check service once per process initialization.
                startSoftwareUpdateManager(applicationContext);

                // The icon is copied only if it is not already in the runtime directory.
                CacheUtilities.setWifiPrivacyInterstitialPageIcon(applicationContext, false);

                // The managed-configuration schedule starts only when the loaded config enables
                // it.
                if (MoboConfigInstance.get().getGlobal().getManagedConfiguration().isEnabled()) {
                    ManagedConfigBroadcastReceiver.startSchedule(applicationContext);
                }

                // Reports whether this call set the context and how long initialization took in
                // milliseconds.
                BaseVpnCacheService.LOGGER.warn("initApplication: MelvinorContext set? {}, elapsedTime(ms)={}",
                        isMelvinorContextSet, (System.currentTimeMillis() - startTime)
                );

            } else {
                // Later calls skip the setup; the context handling above still ran for this call.
                BaseVpnCacheService.LOGGER.debug("initApplication: MelvinorBaseModule already set");
            }
            // Returns the same module for every call once the first initialization has completed.
            return module;
        }
    }
}

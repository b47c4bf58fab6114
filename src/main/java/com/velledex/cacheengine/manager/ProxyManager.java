/*
 * Runs an Android background service that keeps a local proxy under test and turns it on or off.
 * onCreate sets up log4j file and logcat output, injects dependencies, registers a broadcast
 * receiver and schedules a repeating alarm whose intent targets this class. Every start command
 * calls startHeartbeat, whose thread calls handleHeartbeat once per controller interval. Each
 * heartbeat may clear a stale app pause and then runs a ProxyTestTask, unless an app pause or the
 * incompatible-app flag is set. ProxyTestTask probes the controller's host URL, counts consecutive
 * failures, and either re-enables the proxy or, after maxFailures, disables it and asks for the
 * VPN to start or restart. StateListener turns incoming commands into writes to the
 * ProxyManagerSvc preferences and into controller calls.
 */
package com.velledex.cacheengine.manager;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.widget.Toast;

import com.velledex.cacheengine.vpn.BaseVpnCacheService;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.common.config.MoboConfigInstance;

import app.util.FormatHelper;
import f.e.a.d.d.o.r.b;
import app.alerts.NetworkUtils;
import app.alerts.AlertManager;
import app.prefs.PreferencesApi;
import app.prefs.Diagnostics;
import app.prefs.ResultCallback;
import app.cache.error.WrappedException;
import app.logging.LoggerProvider;
import app.di.AppSubcomponent;
import app.di.AppContextHolder;
import app.cache.manager.HeartbeatManager;
import app.cache.manager.WifiProxyManager;
import app.cache.manager.CommandListener;
import app.setup.auth.JsonUtils;
import de.mindpipe.android.logging.log4j.LogCatAppender;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import javax.inject.Inject;

import org.apache.log4j.Category;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.helpers.LogLog;
import org.slf4j.Logger;

/**
 * A sticky service whose heartbeat thread, broadcast receiver and test tasks all share the prefs,
 * proxyController, failCount and wasAlive fields below.
 */
public class ProxyManager extends Service {
    // A non-positive value means failed proxy tests never disable the proxy
    public static final int maxFailures = Diagnostics.debugEnabled ? -1 : 5;

    /**
     * Receives connectivity, supplicant and heartbeat broadcasts; its listener is the
     * StateListener that carries the command handling.
     */
    public CacheStateReceiver stateReceiver;
    /**
     * Assigned only in startHeartbeat, and read by handleHeartbeat and testProxy, so a test that
     * runs before the first startHeartbeat finds it unset.
     */
    public SharedPreferences prefs;
    public Logger log = null;
    public Messenger messenger = new Messenger(new Handler());
    /**
     * Replaced on each real start and cleared by stopHeartbeat; running and this field are changed
     * only while heartbeatLock is held.
     */
    public Thread heartbeatThread;
    public HeartbeatManager proxyController;

    /**
     * Static, so the first instance's injected value is kept for the life of the process and read
     * by testProxy to decide whether to show toasts.
     */
    public static PreferencesApi connJob;
    @Inject
    public PreferencesApi injectedConnJob;

    /**
     * Serialises startHeartbeat and stopHeartbeat so that two callers cannot start two loops or
     * clear a thread that is still being started.
     */
    public final Object heartbeatLock = new Object();
    public boolean running = false;

    /**
     * Set on a passing test and cleared once a restart command has been sent, so it decides
     * whether an escalation restarts the VPN (115) or starts it (502).
     */
    public boolean wasAlive = false;
    /**
     * Counts consecutive failed tests: any pass resets it to 0, and it is also reset when it
     * reaches maxFailures.
     */
    public int failCount = 0;

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get the binder of a Messenger backed by a plain Handler.
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CacheUtilities.initApplication(getApplication());

        Level logLevel = Level.DEBUG;
        String logFileName = CacheUtilities.getLogFileName(this, "proxymanager.log");
        int maxLogFiles = MoboConfigInstance.get().getGlobal().getMaxLogFiles();
        Level logLevelConsole = Level.WARN;

        Category rootLogger = org.apache.log4j.Logger.getRootLogger();
        // Resetting the repository removes any appenders configured earlier in the process, so the
        // file and logcat appenders are not added twice.
        LogManager.getLoggerRepository().resetConfiguration();
        LogLog.setInternalDebugging(false);

        rootLogger = org.apache.log4j.Logger.getRootLogger();
        Layout fileLayout = new PatternLayout("%d{ISO8601} %p %c{1} (%t) - %x%m%n");
        FileAppender fileAppender;
        try {
            fileAppender = new RollingFileAppender(fileLayout, logFileName);
        } catch (IOException e) {
            throw new RuntimeException(
                    "Exception configuring log system", e);
        }
        ((RollingFileAppender) fileAppender).setMaxBackupIndex(maxLogFiles);
        ((RollingFileAppender) fileAppender).setMaximumFileSize(5 * 1024 * 1024);
        ((RollingFileAppender) fileAppender).setImmediateFlush(true);
        rootLogger.addAppender(fileAppender);

        rootLogger = org.apache.log4j.Logger.getRootLogger();
        Layout consoleLayout = new PatternLayout("%m%n");
        rootLogger.addAppender(new LogCatAppender(consoleLayout));
        // The level is set on the root category, so both the file and logcat appenders see only
        // WARN and above from loggers that inherit it.
        rootLogger.setLevel(logLevelConsole);

        log = LoggerProvider.INSTANCE.loggerFactory.getLogger(ProxyManager.class.getSimpleName());
        log.warn("onCreate");

        // Injection fills injectedConnJob; copying it into the static connJob only when that is
        // still null keeps the first value across service recreations.
        synchronized (this) {
            ((AppSubcomponent) AppContextHolder.INSTANCE.awaitContext(getApplicationContext()).getComponent())
                    .injectProxyManager(this);

            if (connJob == null) {
                log.warn("ConnJob: initializing...");
                connJob = injectedConnJob;
            }

        }

        // The anonymous subclass records every intent on the listener and handles
        // CONNECTIVITY_ACTION itself; all other actions go to the base receiver.
        stateReceiver = new CacheStateReceiver(new StateListener()) {
            @Override
            public void onReceive(Context context, Intent intent) {
                ((StateListener) listener).lastIntent = intent;
                String action = intent.getAction();
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    SharedPreferences prefs = context.getSharedPreferences("ProxyManagerSvc", MODE_PRIVATE);
                    // With the default of true (global proxy), connectivity changes are ignored
                    // and nothing below runs.
                    boolean useGlobal = prefs.getBoolean("useGlobal", true);

                    if (useGlobal) {
                        return;
                    }

                    NetworkInfo ni = NetworkUtils.getActiveNetworkInfo(context);

                    log.info("Active network: " + ni);
                    if (ni == null) {
                        return;
                    }

                    int port = proxyController.getPort(prefs);
                    boolean cfRunning = prefs.getBoolean("proxyEnabled", false);

                    boolean connectedOrConnecting = ni.isConnectedOrConnecting();
                    boolean connectedWifi = (ni.getType() == ConnectivityManager.TYPE_WIFI);
                    // Acts only on a Wi-Fi network that is connected or connecting: it tests the
                    // proxy when proxyEnabled is true and otherwise calls isActive on the port.
                    if (connectedWifi && connectedOrConnecting) {
                        log.info("CF running: {}", cfRunning);
                        if (cfRunning) {
                            new ProxyTestTask().execute(context);
                        } else {
                            proxyController.isActive(context, port);
                        }
                    }
                } else {
                    super.onReceive(context, intent);
                }
            }
        };
        stateReceiver.intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        stateReceiver.intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        stateReceiver.intentFilter.addAction("com.velledex.cacheengine.HEARTBEAT");

        registerReceiver(stateReceiver, stateReceiver.intentFilter);

        // The controller is created after registration, so a broadcast that arrives before this
        // line sees a null controller, and onCommand logs an error and returns.
        proxyController = createProxyController();
        ((StateListener) stateReceiver.listener).controller = proxyController;

        long alarmInterval = MoboConfigInstance.get().getGlobal().getProxyManagerAlarmInterval();
        AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent i = new Intent(this, getClass());
        i.putExtra("command", "cache_service_keep_alive");
        PendingIntent alarmPi = b
                .j0(this, 9376, i, PendingIntent.FLAG_CANCEL_CURRENT);

        // RTC does not wake the device, so a missed alarm fires at the next wake-up. The first
        // alarm is one interval from now, then one every interval.
        mgr.setRepeating(
                AlarmManager.RTC,
                System.currentTimeMillis() + alarmInterval,
                alarmInterval,
                alarmPi);
        // Logs the controller's heartbeat interval, which is separate from the alarm interval used
        // above.
        log.warn("Started cache service alarm, interval: " + proxyController.intervalMillis);
    }

    public HeartbeatManager createProxyController() {
        return new WifiProxyManager("ProxyManagerSvc");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Every start, including the alarm's keep-alive intent (whose command extra is not read
        // here), goes through startHeartbeat, which does nothing when already running.
        startHeartbeat();
        // START_STICKY makes the system recreate the service after it is killed, which runs
        // onCreate and re-registers the receiver and alarm.
        return START_STICKY;
    }

    public final void startHeartbeat() {
        synchronized (heartbeatLock) {
            if (!running) {
                log.warn("startHeartbeat");
                prefs = getSharedPreferences("ProxyManagerSvc", MODE_PRIVATE);
                // Resets the disable budget to 1, so the first successful disable after this start
                // (disableCount 1 − 1 = 0) stops the heartbeat.
                prefs.edit().putInt("heartbeatDisableCount", 1).apply();

                if (heartbeatThread != null) {
                    log.warn("heartbeat thread current state: {}", heartbeatThread.getState());
                } else {
                    log.warn("starting heartbeat thread");
                }

                // Set before the thread starts so that its first check of running succeeds.
                running = true;


                heartbeatThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The loop ends only when stopHeartbeat clears running; an interrupt
                            // just ends the current sleep early, and the flag is checked again.
                            while (running) {
                                try {
                                    log.debug("onHeartbeat");
                                    // The interval is read before the heartbeat, so a change made
                                    // during handleHeartbeat takes effect from the next cycle.
                                    long interval = proxyController.intervalMillis;
                                    handleHeartbeat(ProxyManager.this, getApplicationContext());

                                    Thread.sleep(interval);
                                } catch (InterruptedException ie) {
                                    log.warn("heartbeat thread interrupted.");
                                } catch (Exception e) {
                                    log.error("Unexpected error", e);
                                }
                            }
                        } finally {
                            log.warn("Exiting: run={}", running);
                        }
                    }
                });
                heartbeatThread.setName("MarcoPolo");
                heartbeatThread.start();

            } else {
                log.warn("startHeartbeat: already running, skipping");
            }
        }
    }

    /**
     * Runs on the heartbeat thread and needs proxyManager.prefs to be set. lastHeartbeat is always
     * overwritten, even when the beat is treated as a duplicate.
     */
    public static void handleHeartbeat(ProxyManager proxyManager, Context context) {
        long timeStamp = System.currentTimeMillis();
        long lastTimeStamp = proxyManager.prefs.getLong("lastHeartbeat", 0L);
        proxyManager.prefs.edit().putLong("lastHeartbeat", timeStamp).apply();

        boolean resuming = false;
        String pausingApp = proxyManager.prefs.getString("pausingApp", null);
        boolean incompatibleAppsInstalled = proxyManager.prefs
                .getBoolean("incompatible_app_installed", false);

        // if < interval since the last heartbeat -> ignore
        long elapsed = timeStamp - lastTimeStamp;
        long interval = proxyManager.proxyController.intervalMillis;
        // Example: with an interval of 60000 ms and the last beat at t, a beat at t+30000 gives
        // elapsed 30000 < 60000, so the pause check is skipped. The test below can still run.
        if (elapsed < interval) {
            if (proxyManager.log.isDebugEnabled()) {
                proxyManager.log.warn("Double heartbeat, ignoring: {}", elapsed);
            }
        } else {
            // fetch app pause info
            if (pausingApp != null) {
                try {
                    String fgApp = ProxyManager.getForegroundApp(context);
                    proxyManager.log.info("Paused for {}, foreground: {}", pausingApp, fgApp);

                    // The pause is lifted only when another app is in the foreground; if that app
                    // cannot be found, a WrappedException keeps the pause in place.
                    if (!pausingApp.equals(fgApp)) {
                        proxyManager.log.warn("Pausing app no longer foreground: " + pausingApp);
                        resuming = true;
                        pausingApp = null;
                        // Clearing the local variable as well as the preference lets the proxy
                        // test below run in this same heartbeat.
                        proxyManager.prefs.edit().remove("pausingApp").apply();
                    }
                } catch (WrappedException e) {
                    proxyManager.log.error(
                            "Unable to resume after pausing app: " + e.getMessage()
                    );
                }
            }
        }


        // UNPAUSE-APP
        if (resuming) {
            Context appContext = context;
            Intent intent = new Intent("com.velledex.cacheengine.ACTION_COMMAND")
                    .putExtra("command", 117);
            FormatHelper.sendIntent(appContext, intent, intent);
        }

        // if no backoff -> test proxy
        if (pausingApp == null && !incompatibleAppsInstalled) {
            // Launches the HTTP probe on an AsyncTask thread so that the heartbeat thread does not
            // wait on the network.
            proxyManager.new ProxyTestTask().execute(context);
        }
    }

    @SuppressLint("NewApi")
    public static String getForegroundApp(Context context) throws WrappedException {
        // Without system permissions this always throws, and the caller then leaves any pause in
        // place.
        if (CacheUtilities.hasSystemPermissions(context)) {
            ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
            // Asks for just the most recent task and returns the package of its base activity.
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            String packageName = taskInfo.get(0).baseActivity.getPackageName();
            return packageName;
        } else {
            throw new WrappedException("Unable to see f/g app");
        }
    }

    public final void stopHeartbeat() {
        log.warn("stopping heartbeat thread");
        // The alarm is cancelled before the lock is taken, so a keep-alive start cannot bring the
        // heartbeat back afterwards.
        cancelAlarm(getApplicationContext());
        synchronized (heartbeatLock) {
            running = false;
            if (heartbeatThread != null) {
                // The interrupt wakes the thread from its sleep; with running already false, the
                // loop then exits.
                heartbeatThread.interrupt();
                try {
                    // Waits at most one heartbeat interval; if the thread is still alive it is
                    // only logged, and the reference is dropped in either case.
                    heartbeatThread.join(proxyController.intervalMillis);
                    if (heartbeatThread.isAlive()) {
                        log.error("heartbeatThread still alive");
                    }
                } catch (InterruptedException e) {
                    log.warn("InterruptedException ", e);
                } finally {
                    heartbeatThread = null;
                }
            }
        }
    }

    public final void cancelAlarm(Context context) {
        AlarmManager mgr = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        // Uses the same request code (9376) and target class as the alarm set in onCreate; extras
        // are not part of the platform's intent comparison.
        Intent i = new Intent(context, getClass());
        PendingIntent alarmPi = b
                .j0(context, 9376, i, 0);

        mgr.cancel(alarmPi);
        log.warn("Stopped cache service alarm ");
    }

    @Override
    public void onDestroy() {
        log.warn("onDestroy");
        super.onDestroy();

        // The receiver is unregistered first so that no broadcast can reach the listener while the
        // heartbeat is being stopped.
        CacheUtilities.safeUnregisterReceiver(this, stateReceiver);
        stopHeartbeat();
        cancelAlarm(this);
        // Calls the controller's start with a callback whose result is not used here.
        proxyController.start(this, new ResultCallback<Boolean>() {
            @Override
            public void callback(Boolean result) {
                // the result is not needed on shutdown
            }
        });
    }

    @Override
    public void onLowMemory() {
        log.warn("onLowMemory");
        super.onLowMemory();
    }

    /**
     * Handles commands by number: changes collected in editor are applied once at the end, while
     * commands that go through the controller write the preferences in their callbacks.
     */
    public class StateListener implements CommandListener {
        public Intent lastIntent;
        public HeartbeatManager controller;

        @Override
        public void onStateChanged(Context context, int state) {
        }

        @Override
        public void onCommand(final Context context, int command, final int port, final String connectedSSID) {
            log.warn("onCommand: command={}", command);
            boolean hasChanges = false;
            if (this.controller == null) {
                log.error(
                        "ProxyController not configured! ProxyManager.StateListener ignoring command="
                                + command);
                return;
            }
            final SharedPreferences prefs = context.getSharedPreferences("ProxyManagerSvc", MODE_PRIVATE);
            final SharedPreferences.Editor editor = prefs.edit();
            switch (command) {
                // PROXY_ENABLE stores the port and exclusions, tests at once unless an app pause
                // is stored, and makes sure the heartbeat is running.
                case 504:
                    log.warn("PROXY_ENABLE");
                    hasChanges = true;
                    editor.putInt("port", port);
                    editor.putString("exclusions", connectedSSID);
                    if (!prefs.contains("pausingApp")) {
                        new ProxyTestTask().execute(context);
                    }
                    startHeartbeat();
                    break;
                case 2:
                    log.debug("PROXY_DISABLE");
                    // The heartbeat stops only if the controller reports success; on failure it
                    // keeps running.
                    controller.start(context, new ResultCallback<Boolean>() {
                        @Override
                        public void callback(Boolean result) {
                            if (result) {

                                stopHeartbeat();
                            }
                        }
                    });
                    break;
                // 31 and 30 act only on a real change of enabled, so repeated screen-off or
                // screen-on commands do not reset the interval.
                case 31:
                    if (controller.enabled) {
                        controller.enabled = false;
                        controller.intervalMillis = HeartbeatManager.screenOffInterval;
                        log.info("The screen is OFF ");
                    }
                    break;
                case 30:
                    if (!controller.enabled) {
                        controller.enabled = true;
                        controller.intervalMillis = HeartbeatManager.screenOnInterval;
                        log.info("The screen is ON ");
                    }
                    break;

                case 3:
                    log.warn("PROXY_PAUSE");
                    // The pause is recorded only once the controller call succeeds; from then on,
                    // handleHeartbeat skips the tests until the paused app leaves the foreground.
                    controller.setInterval(context, controller.getPort(prefs),
                            new ResultCallback<Boolean>() {
                                @Override
                                public void callback(Boolean result) {
                                    if (result) {
                                        prefs.edit().putString("pausingApp", connectedSSID).apply();
                                    } else {
                                        log.error("Can't unset proxy");
                                    }
                                }
                            });
                    break;
                // Drops any app pause, so the next heartbeat can test the proxy again.
                case 119:
                    log.warn("CAPTIVE_PORTAL_LOGGED_IN");
                    hasChanges = true;
                    editor.remove("pausingApp");
                    break;
                case 5:
                    log.warn("Using global proxy");
                    hasChanges = true;
                    editor.putBoolean("useGlobal", true);
                    break;
                case 4:
                    log.warn("Using apn proxy");
                    hasChanges = true;
                    editor.putBoolean("useGlobal", false);
                    break;
                case 116:
                    // Stores the pause directly, without a controller call, unlike command 3.
                    FormatHelper.logJoined("f/g app: app=", connectedSSID, log);
                    hasChanges = true;
                    editor.putString("pausingApp", connectedSSID);
                    break;
                case 40:
                    FormatHelper.logJoined("Pausing proxy, incompatible app installed: ", connectedSSID, log);
                    // Like command 3, but on success it sets the incompatible-app flag, which
                    // blocks heartbeat tests until command 41 or 42 clears it.
                    controller.setInterval(context, controller.getPort(prefs),
                            new ResultCallback<Boolean>() {
                                @Override
                                public void callback(Boolean result) {
                                    if (result) {
                                        prefs.edit().putBoolean("incompatible_app_installed", true).apply();
                                    } else {
                                        log.error("Can't unset proxy");
                                    }
                                }
                            });
                    break;
                case 41:
                    FormatHelper.logJoined("Incompatible app uninstalled: ", connectedSSID, log);
                    boolean incompatibleAppsInstalled = false;
                    PackageManager pm = context.getPackageManager();
                    // Stops at the first incompatible package, so the flag is removed only if none
                    // are installed.
                    for (PackageInfo packageInfo : pm.getInstalledPackages(PackageManager.GET_META_DATA)) {
                        if (BaseVpnCacheService.isIncompatibleInstalledApp(packageInfo.packageName)) {
                            FormatHelper.logAppended(new StringBuilder("Incompatible app still installed: "),
                                    packageInfo.packageName, log);
                            incompatibleAppsInstalled = true;
                            break;
                        }
                    }
                    if (!incompatibleAppsInstalled) {
                        log.warn("No more incompatible apps installed");
                        hasChanges = true;
                        editor.remove("incompatible_app_installed");
                    }
                    break;
                case 42:
                    log.warn("Clearing incompatible apps installed");
                    hasChanges = true;
                    editor.remove("incompatible_app_installed");
                    break;
            }
            // The editor is applied only when a case changed it, so commands such as 31, 30, or
            // one with an unknown number write nothing here.
            if (hasChanges) {
                editor.apply();
            }
        }
    }

    /**
     * Runs one probe per execution; any Throwable from testProxy is logged and dropped, so
     * failures never reach the AsyncTask framework.
     */
    public class ProxyTestTask extends AsyncTask<Context, Void, Void> {

        @Override
        public Void doInBackground(Context... params) {
            Context context = params[0];
            try {
                testProxy(context);
            } catch (Throwable e) {
                log.warn("Unexpected error, ignoring", e);
            }
            return null;
        }

        public final void testProxy(final Context context) {
            HttpURLConnection urlConnection = null;
            String result = null;
            // Reads the outer prefs, so the host, proxyAlive and exclusions all come from the
            // preferences loaded by startHeartbeat.
            String url = proxyController.getHost(prefs);
            boolean proxyAlive = prefs.getBoolean("proxyAlive", false);
            boolean success = false;
            try {
                try {
                    // Both timeout arguments are the heartbeat interval cast to int.
                    urlConnection = JsonUtils.openConnection(
                            new URL(url),
                            (int) proxyController.intervalMillis,
                            (int) proxyController.intervalMillis
                            );
                    if (log.isDebugEnabled()) {
                        log.debug("TestProxy URL: " + url);
                    }
                    JsonUtils.markProxyTest(urlConnection);
                    // Opening the input stream sends the request; if it fails, the IOException
                    // handler leaves success false.
                    urlConnection.getInputStream();
                    int responseCode = urlConnection.getResponseCode();
                    result = urlConnection.getResponseMessage();
                    // Passing needs both HTTP 200 and JsonUtils.isResponseValid; a 200 that fails
                    // that check counts as a failure.
                    success = responseCode == HttpURLConnection.HTTP_OK &&
                            JsonUtils.isResponseValid(urlConnection);
                } catch (IOException io) {
                    log.warn("ERROR {}: {}", url, io.getMessage());
                }

                if (success) {
                    wasAlive = true;
                    failCount = 0;
                    log.debug("MarcoPolo passed: alive={} result={} url={}", proxyAlive, success, url);
                } else {
                    failCount++;
                    log.error("MarcoPolo failed {}: alive={} url={} response={}", failCount, proxyAlive, url, result);
                    if (connJob.isDeveloperMode()) {
                        AlertManager.showToast(context, "MarcoPolo failed", Toast.LENGTH_SHORT);
                    }
                }
                // Writes proxyAlive on every failure and on a change to success. Example: stored
                // true with a passing test writes nothing and does not re-enable the proxy.
                if (!success || proxyAlive != success) {
                    prefs.edit().putBoolean("proxyAlive", success).apply();
                    if (success) {
                        log.warn("PROXY is alive, Reenabling proxy...");
                        // Re-enabling resends the stored port and exclusions, and restarts the
                        // heartbeat only if the controller reports success.
                        proxyController.sendHeartbeat(context,
                                proxyController.getPort(prefs), prefs.getString("exclusions", null),
                                new ResultCallback<Boolean>() {
                                    @Override
                                    public void callback(Boolean result) {
                                        if (result) {
                                            startHeartbeat();
                                        }
                                    }
                                });
                    } else if (maxFailures > 0 && failCount >= maxFailures) {
                        failCount = 0;
                        log.error(proxyController.getStatus(context));
                        proxyController.start(context, new ResultCallback<Boolean>() {
                            @Override
                            public void callback(Boolean result) {
                                // Each disable uses up one unit of the budget set by
                                // startHeartbeat; the heartbeat stops only when the disable
                                // succeeded and the count is 0 or below.
                                int disableCount = prefs.getInt("heartbeatDisableCount", 0) - 1;
                                prefs.edit().putInt("heartbeatDisableCount", disableCount).apply();
                                log.warn("Disabled proxy: wasAlive={} fails={} disableCount={}", wasAlive, failCount, disableCount);
                                if (result) {
                                    if (disableCount <= 0) {
                                        stopHeartbeat();
                                    }
                                }
                                String message;
                                int command;
                                // After a restart command, wasAlive is cleared, so later
                                // escalations send the start command (502) until another test
                                // passes.
                                if (wasAlive) {
                                    message = "VPN unresponsive, restarting it";
                                    command = 115;
                                    wasAlive = false;
                                } else {
                                    message = "VPN unresponsive, starting it";
                                    command = 502;
                                }
                                ServiceManager.sendCommandExtra(context, command, "string", message);
                                if (connJob.isDeveloperMode()) {
                                    AlertManager.showToast(context, message, Toast.LENGTH_LONG);
                                }
                            }
                        });
                    }
                }
            } finally {
                if (urlConnection != null) {
                    // The connection is released whether the probe passed, failed or threw.
                    urlConnection.disconnect();
                }
            }
        }
    }
}

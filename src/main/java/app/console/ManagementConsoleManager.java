/*
 * Runs a background thread that hands a delay record to the task runner, then sleeps for the
 * interval that record computes. It repeats until the runner returns null or a fixed-delay result,
 * or until stopManager sets stopped and interrupts the sleep. The constructor checks and stores
 * its collaborators, applies the configured browser stats interval, and publishes the serializer
 * and any non-blank phone number into static fields. buildSystemInfo and writeSystemInfo read
 * those statics, so a constructor must run before writeSystemInfo. As the report-task host, it
 * also keeps a bounded, newest-first queue of task results and turns the auto-send and enable
 * switches into a flag and a stored preference.
 */
package app.console;

import com.velledex.agent.messaging.MoboSystemInfo;
import com.velledex.agent.messaging.model.AgentUtilTaskResult;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.account.store.AccountManager;
import app.account.store.PreferencesManager;
import app.cache.key.AgentPreferences;
import app.cache.usage.ProblemReportBackend;
import app.cache.usage.SettingsReader;
import app.cache.usage.SoftwareUpdater;
import f.g.q.client.AppLogger;
import f.g.q.client.LoggerFactory2;
import app.config.sync.ReportTaskHost;
import app.device.identity.DeviceIdentity;
import app.io.util.FileIO;
import app.logging.LoggerProvider;
import app.prefs.Clock;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.paths.AppPaths;
import f.g.q.j.session.SessionManager;
import auth.proxy.ClientAuthSource;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

public class ManagementConsoleManager extends Thread implements ReportTaskHost {


    /** Global AgentUtilTask result queue */
    public final LinkedList<AgentUtilTaskResult> agentUtilTaskResults = new LinkedList<AgentUtilTaskResult>();

    /**
     * A delay set before the thread starts is reused as-is. Otherwise run creates one from the
     * scheduler's default interval, and each later loop replaces it with the record the task
     * runner returns.
     */
    public PostDelay lastPostDelay; // null on first pass

    /**
     * Set to true only once run has passed the address check and the GUID logging, just before the
     * polling loop begins.
     */
    public final AtomicBoolean threadStarted = new AtomicBoolean();
    /**
     * Holds the inverse of the auto-send switch given to setAutoSend. run clears it each time the
     * loop is about to start.
     */
    public final AtomicBoolean suspendMgmtConsole = new AtomicBoolean();

    /**
     * Static, so every instance shares whichever serializer the most recent constructor passed in.
     * writeSystemInfo dereferences it.
     */
    public static Serializer systemInfoSerializer;

    public static final String TRACEDUMP_FILENAME = AppPaths.USER_DIR.getPath() + "/logs/tracedump-current.txt";

    /**
     * Overwritten on every buildSystemInfo call with the identity resolved from the current phone
     * number and shared preferences.
     */
    public static DeviceIdentity deviceIdentity = null;
    public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(ManagementConsoleManager.class.getSimpleName());
    public static final AppLogger auditLogger = LoggerFactory2.getLogger(ManagementConsoleManager.class);

    /**
     * Filled in the constructor from getActualPreferences and read by run for the agent and owner
     * GUIDs shown in the startup log.
     */
    public AgentPreferences preferences = null;
    public boolean stopped = false;
    public final SessionManager objectStore;
    public final PreferencesManager preferencesManager;
    public final PreferencesApi sharedPrefs;
    public final ManagementConsoleManager2 mmcTasks;
    public final PostScheduler ioScheduler;
    public final PostIntervals ioIntervals;
    public final SettingsReader telephonyManager;
    public final ProblemReportBackend problemReportHelper;
    public ClientAuthSource agentInfo;

    /**
     * Shared across instances. Only a constructor given a non-blank number changes it, so a later
     * instance given null or blank keeps the earlier value.
     */
    public static String phoneNumber = null;

    static {
        // the configured queue size is read but not kept
        if (MoboConfigInstance.get().getGlobal().getMaxEventLogQueueSize() > 0) {
            MoboConfigInstance.get().getGlobal().getMaxEventLogQueueSize();
        }
    }

    public ManagementConsoleManager(Clock clock, ConnectionState connectionState, StatsAggregator statisticsResults,
                                    SessionManager objectStore, AccountManager accountManager,
                                    PreferencesManager preferencesManager, PreferencesApi sharedPrefs,
                                    ManagementConsoleManager2 mmcTasks, String phoneNumber,
                                    PostScheduler ioScheduler, PostIntervals ioIntervals,
                                    SettingsReader telephonyManager, Serializer systemInfoSerializer2,
                                    ProblemReportBackend problemReportHelper,
                                    ClientAuthSource agentInfo) {

        // the configured request timeout is read but not kept
        if (MoboConfigInstance.get().getGlobal().getManagementConsoleRequestTimeout() >= 0) {
            MoboConfigInstance.get().getGlobal().getManagementConsoleRequestTimeout();
        }

        // preferencesManager is not in the null checks below, but getActualPreferences is called
        // on it during construction, so it must be non-null too. agentInfo is stored even when
        // null.
        preferences = null;
        stopped = false;
        Objects.requireNonNull(connectionState, "MmcContext cannot be null");
        Objects.requireNonNull(statisticsResults, "StatisticsResults cannot be null");
        Objects.requireNonNull(objectStore, "ObjectStoreManager cannot be null");
        Objects.requireNonNull(accountManager, "AccountManager cannot be null");
        Objects.requireNonNull(sharedPrefs, "SharedPreferences cannot be null");
        Objects.requireNonNull(mmcTasks, "MmcTasks cannot be null");
        Objects.requireNonNull(ioScheduler, "MmcIoScheduler cannot be null");
        Objects.requireNonNull(ioIntervals, "MmcIoIntervals cannot be null");
        Objects.requireNonNull(telephonyManager, "TelephonyManager cannot be null");
        Objects.requireNonNull(problemReportHelper, "ProblemReportHelper cannot be null");

        this.objectStore = objectStore;
        this.preferencesManager = preferencesManager;
        this.sharedPrefs = sharedPrefs;
        this.mmcTasks = mmcTasks;
        this.ioScheduler = ioScheduler;
        this.ioIntervals = ioIntervals;
        this.telephonyManager = telephonyManager;
        this.problemReportHelper = problemReportHelper;
        this.agentInfo = agentInfo;

        // Writes the static field, so this constructor also decides the serializer used by the
        // static writeSystemInfo.
        systemInfoSerializer = systemInfoSerializer2;

        preferences = preferencesManager.getActualPreferences();

        int configuredBrowserSummaryInterval = MoboConfigInstance.get().getGlobal().getBrowserStatsSummaryInterval();
        // An interval the stats cache rejects with IllegalArgumentException is only logged.
        // Construction continues and the cache keeps whatever interval it had.
        try {
            statisticsResults.statCache.setInterval(configuredBrowserSummaryInterval);
        } catch (IllegalArgumentException ex) {
            logger.error("Browser stats summary interval not within range: " + configuredBrowserSummaryInterval);
        }

        // A null, empty or whitespace-only number leaves the static phone number unchanged.
        if (phoneNumber != null && !phoneNumber.trim().isEmpty()) {
            logger.debug("Using given phone number: " + phoneNumber);
            ManagementConsoleManager.phoneNumber = phoneNumber;
        }
    }

    /**
     * Gathers the info through buildSystemInfo and writes it as systeminfo.xml inside the given
     * directory. A write failure is logged as a warning and not rethrown, so callers cannot tell
     * it failed.
     */
    public static void writeSystemInfo(SessionManager sessionManager,
                                       PreferencesManager preferencesManager, PreferencesApi sharedPrefs,
                                       String directory) {
        MoboSystemInfo systemInfo = buildSystemInfo(sessionManager, preferencesManager, sharedPrefs);
        String doc = systemInfoSerializer.serialize(systemInfo);
        File systemInfoFile = new File(directory, "systeminfo.xml");
        try {
            FileIO.writeText(systemInfoFile, doc);
        } catch (IOException e) {
            logger.warn("Unable to write system info to: " + systemInfoFile);
        }
    }

    /**
     * Collects the client version, the source of the resolved device identity, the agent and owner
     * GUIDs from shared preferences, optional preferences and store size, and JVM/OS system
     * properties. A null sessionManager or preferencesManager just leaves its field unset.
     */
    public static MoboSystemInfo buildSystemInfo(SessionManager sessionManager, PreferencesManager preferencesManager, PreferencesApi sharedPrefs) {
        MoboSystemInfo systemInfo = new MoboSystemInfo();
        String currentVersion = SoftwareUpdater.loadCurrentVersion().toString();
        systemInfo.setClientVersion(currentVersion);

        HashMap<String, String> license = new HashMap<String, String>();
        // Resolves the identity from the static phone number, replaces the static deviceIdentity,
        // and records only where the identity came from, not the identity itself.
        deviceIdentity = DeviceIdentity.resolve(null, phoneNumber, sharedPrefs);
        license.put("DEVICE_GUID_TYPE", deviceIdentity.source.toString());
        systemInfo.setLicenseInfo(license);

        String agentGuid = sharedPrefs.getString(PrefKey.MMC_AGENT_GUID);
        systemInfo.setAgentGuid(agentGuid);

        String ownerGuid = sharedPrefs.getString(PrefKey.MMC_OWNER_GUID);
        systemInfo.setOwnerGuid(ownerGuid);

        if (preferencesManager != null) {
            systemInfo.setPreferences(preferencesManager.getActualPreferences());
        }

        if (sessionManager != null) {
            // A RuntimeException from the size query is logged and the store size is left unset,
            // so the rest of the info is still returned.
            try {
                systemInfo.setOdbSize(sessionManager.getSize());
            } catch (RuntimeException ex) {
                logger.warn("Unable to determine object store size.", ex);
            }
        }

        systemInfo.setIeVersion("IE Version");
        systemInfo.setOfficeVersion("Office Version");

        systemInfo.setJavaVersion(System.getProperty("java.version"));
        systemInfo.setOsName(System.getProperty("os.name"));
        systemInfo.setOsArch(System.getProperty("os.arch"));
        systemInfo.setOsVersion(System.getProperty("os.version"));
        // The login user name is added only when the global configuration enables username
        // collection.
        if (MoboConfigInstance.get().getGlobal().isCollectUsername()) {
            systemInfo.setLoginUserName(System.getProperty("user.name"));
        }

        return systemInfo;
    }

    // ReportTaskHost implementation below

    @Override
    public String getAgentGuid() {
        // Reads fresh preferences on each call instead of the preferences field cached in the
        // constructor.
        return preferencesManager.getActualPreferences().agentGuid;
    }

    @Override
    public SessionManager getAccount() {
        return objectStore;
    }

    @Override
    public void setAutoSend(boolean autoSend) {
        // Inverted: turning auto-send off sets the suspend flag to true.
        suspendMgmtConsole.set(!autoSend);
    }

    @Override
    public ProblemReportBackend getSession() {
        return problemReportHelper;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Stored inverted: enabling writes false to the client-disabled preference key.
        sharedPrefs.setBoolean(PrefKey.MMC_CLIENT_DISABLED, !enabled);
    }

    @Override
    public void reportResult(AgentUtilTaskResult result) {
        // The success flag is set only when a result code exists, and is true only for an exact
        // "OK". A null code leaves the flag as it was.
        if (result.getResultCode() != null)
            result.setSuccessFlag(result.getResultCode().equals("OK"));

        synchronized (agentUtilTaskResults) {
            // The eviction check runs before the insert, so the list can reach 1001 entries. At
            // 1001 the oldest is dropped back to 1000, then the new result makes 1001 again.
            if (agentUtilTaskResults.size() > 1000) {
                AgentUtilTaskResult removed = agentUtilTaskResults.removeLast();
                logger.warn("addAgentUtilTaskResult: max queue size exceeded, removed=" + removed);
            }
            agentUtilTaskResults.addFirst(result);
        }
    }

    @Override
    public PreferencesManager getPreferencesManager() {
        return preferencesManager;
    }

    /**
     * Synchronized and guarded by stopped, so only the first call interrupts and joins. Later
     * calls return at once. A waitMillis of 0 makes join wait until the thread ends.
     */
    public synchronized void stopManager(int waitMillis) {
        if (!stopped) {
            logger.warn("Stop ManagementConsoleManager thread requested");
            stopped = true;

            try {
                // The interrupt cuts short the Thread.sleep between task runs, so the loop can see
                // stopped right away instead of after the full delay.
                this.interrupt();
            } catch (Throwable ignore) {
            }

            try {
                // Waits at most waitMillis for run to return. Being interrupted while waiting is
                // logged and the method returns without confirming the thread has ended.
                this.join(waitMillis);
            } catch (InterruptedException e) {
                logger.warn("Stop ManagementConsoleManager thread interrupted.");
            }
        }
    }

    @Override
    public void run() {

        String addr = (sharedPrefs != null ? sharedPrefs.getString(PrefKey.MMC_ADDRESS) : "");

        // With no console address configured, the thread returns before naming itself or setting
        // threadStarted.
        if (addr.isEmpty()) {
            logger.debug("ManagementConsoleManager MmcTasksMode == NONE.");
            return;
        }

        logger.info("ManagementConsoleManager thread started.");
        setName(ManagementConsoleManager.class.getSimpleName());

        try {
            String ownerGuidDisplay = "";
            // preferences and its agentGuid must be non-null here. Any throwable in this logging
            // block is logged and ends the thread before the loop starts.
            if(!preferences.agentGuid.isEmpty()) {
                ownerGuidDisplay = preferences.agentGuid;
            }

            GlobalConfig global = MoboConfigInstance.get().getGlobal();

            String aoidDisplay =
                    sharedPrefs != null ? " AOID: " + sharedPrefs.getLong(PrefKey.AOID) : "";
            // The debug form also logs the console port and the phone number. The warn form leaves
            // both out, so a trimmed version still reaches the log at warn level.
            if (logger.isDebugEnabled()) {
                logger.debug("Current GUIDs: me={}, owner={}, MMC={}:{}, GUID={}, device Id={}, phone={} {}", ownerGuidDisplay,
                        preferences.ownerGuid,
                        sharedPrefs != null ? sharedPrefs.getString(PrefKey.MMC_ADDRESS) : null,
                        global.getManagementConsolePort(),
                        DeviceIdentity.create(null,phoneNumber).hash,
                        null,
                        phoneNumber,
                        aoidDisplay);
            } else {
                logger.warn("Current GUIDs: me={}, owner={}, MMC={}:{}, GUID={} {}", ownerGuidDisplay, preferences.ownerGuid,
                        sharedPrefs != null ? sharedPrefs.getString(PrefKey.MMC_ADDRESS) : null,
                        DeviceIdentity.create(null, phoneNumber).hash,
                        aoidDisplay);
            }
        } catch (Throwable ex) {
            logger.error("Error updating preferences", ex);
            return;
        }

        this.threadStarted.set(true);
        this.suspendMgmtConsole.set(false);

        // Creates the delay only on the first pass. It starts from the scheduler's default
        // interval, with no previous value and no pending end time.
        if (lastPostDelay == null) {
            lastPostDelay = new PostDelay();
            lastPostDelay.useFixedDelay = stopped;
            lastPostDelay.hasLastValue = false;
            lastPostDelay.lastValue = ioScheduler.intervals.getDefaultInterval();
            lastPostDelay.delayEnd = 0;
        }

        PostDelay delay;

        while (!stopped) {
            // The runner gets the previous delay and this object as its host. A null return ends
            // the thread through the log and return below.
            if ((delay = this.mmcTasks.runMmcTasks(lastPostDelay, this)) != null) {
                // A returned delay with useFixedDelay set also falls through to the stop path.
                // Only the other case sleeps and loops again.
                if (!delay.useFixedDelay) {
                    lastPostDelay = delay;
                    // The new record becomes lastPostDelay before the sleep, so the next
                    // runMmcTasks call receives it.
                    long sleepMs = lastPostDelay.getNextDelay(ioScheduler);
                    try {
                        logger.info("Sleeping ms: {}", sleepMs);

                        // delayStart is stamped in epoch milliseconds just before sleeping, so it
                        // marks when this wait began.
                        lastPostDelay.delayStart = new Date().getTime();
                        Thread.sleep(sleepMs);
                    } catch (InterruptedException e) {
                        logger.warn("MMC thread interrupted.");
                    }

                    continue;
                }
            }

            // "StopThread" here means the runner returned a fixed-delay record rather than null.
            logger.info("MmcTasksRunResult stopping MCM thread... result: " + (delay == null ? "null" : "StopThread"));
            return;
        }

        // Reached only when stopped is seen as true at the top of the loop.
        logger.warn("Stopping ManagementConsoleManager thread");
    }
}

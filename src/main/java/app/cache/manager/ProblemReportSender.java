package app.cache.manager;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

import app.account.store.AccountManager;
import app.account.store.PreferencesManager;
import app.cache.usage.ProblemReportBackend;
import app.cache.usage.ReportResult;
import app.console.Transport;
import app.logging.LoggerProvider;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.ResultCallback;

import f.g.q.j.session.SessionManager;

import org.slf4j.Logger;

/**
 * Sends one problem report. The static members build a report (the user's fields and the zip of
 * logs and databases) and hand it to a sender.
 */
public interface ProblemReportSender {
    /**
     * Receives the form fields built by submitReport, the owner and agent GUIDs read from the
     * preferences, and whether the user triggered the report.
     */
    ReportResult send(Map<String, Object> map, String query, String ownerGuid, String agentGuid,
            PreferencesApi context, Transport transport, ResultCallback<Socket> callback,
            boolean flag, ResultCallback<Object> resultCallback);

    Logger REPORT_LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(ProblemReportSender.class.getSimpleName());

    /** What the user (or the app, for a silent report) fills in. */
    class ReportParams {
        public String username;
        public String email;
        public String description;
        public String moreInfo;
        public File errorZip;
    }

    /** The sender used when a caller hands none; the application sets it when it starts. */
    final class Default {
        /**
         * Volatile, so a sender set on the starting thread is seen by report threads. While it is
         * null, submitReport returns FAILURE.
         */
        public static volatile ProblemReportSender sender;

        private Default() {
        }
    }

    static String getUserName() {
        // Empty when the property is unset.
        return System.getProperty("user.name", "");
    }

    static String getHostName() {
        try {
            // Any failure, including an unresolvable local host, gives an empty name instead of
            // stopping the report.
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "";
        }
    }

    /** Zips the logs, statistics and databases for the report; null when that fails. */
    static File zipErrorLogsDefault(SessionManager sessionManager, ProblemReportBackend backend, PreferencesApi prefs) {
        AccountManager accountManager = null;
        PreferencesManager preferencesManager = null;
        // Without a session both managers stay null, and the backend receives null for each.
        if (sessionManager != null) {
            try {
                accountManager = sessionManager.getAccountManager();
                preferencesManager = sessionManager.getPreferencesManager();
            } catch (RuntimeException e) {
                REPORT_LOG.warn("PR: no session for the account files", e);
            }
        }
        return backend.createReportFile(sessionManager, accountManager, preferencesManager, prefs, true);
    }

    static ReportParams createReport(String description, PreferencesApi prefs, SessionManager sessionManager, ProblemReportBackend backend) {
        ReportParams params = new ReportParams();
        params.username = getUserName();
        params.email = getHostName();
        params.description = description;
        // May be null; submitReport then leaves the errorzip field out.
        params.errorZip = zipErrorLogsDefault(sessionManager, backend, prefs);
        return params;
    }

    /** Sends the report through the sender (or the default one); the result tells how it went. */
    static ReportResult submitReport(ReportParams params, String query, ProblemReportSender sender, PreferencesApi prefs,
            Transport transport, ResultCallback<Socket> connected, boolean userTriggered, ResultCallback<Object> callback) {
        // An explicit sender wins over the default one.
        ProblemReportSender target = sender != null ? sender : Default.sender;
        if (target == null) {
            REPORT_LOG.error("PR: no report sender");
            return ReportResult.FAILURE;
        }
        // LinkedHashMap keeps insertion order: name, email, desc, then the optional fields.
        Map<String, Object> fields = new LinkedHashMap<>();
        // Null fields are sent as empty strings, while moreinfo and errorzip are left out instead.
        fields.put("name", params.username == null ? "" : params.username);
        fields.put("email", params.email == null ? "" : params.email);
        fields.put("desc", params.description == null ? "" : params.description);
        if (params.moreInfo != null) {
            fields.put("moreinfo", params.moreInfo);
        }
        if (params.errorZip != null) {
            fields.put("errorzip", params.errorZip);
        }
        // The GUIDs are read at send time, not when the report was built.
        return target.send(fields, query, prefs.getString(PrefKey.MMC_OWNER_GUID), prefs.getString(PrefKey.MMC_AGENT_GUID),
                prefs, transport, connected, userTriggered, callback);
    }

    static boolean sendReport(ReportParams params, PreferencesApi prefs, Transport transport, ProblemReportSender sender) {
        ReportResult result = submitReport(params, null, sender, prefs, transport, null, false, null);
        // Only SUCCESS and ASYNC count as sent. Any other result, including FAILURE when there is
        // no sender, gives false.
        return result == ReportResult.SUCCESS || result == ReportResult.ASYNC;
    }

    /** Builds and sends a silent report on a background thread. */
    static void sendReportAsync(final String description, final PreferencesApi prefs, final SessionManager sessionManager,
            final ProblemReportBackend backend, final Transport transport, final ProblemReportSender sender) {
        // One new thread per report. Nothing waits for it, and a RuntimeException only reaches the
        // log.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Building the report, zipping included, runs on this thread and not the
                    // caller's.
                    ReportResult result = submitReport(createReport(description, prefs, sessionManager, backend),
                            null, sender, prefs, transport, null, false, null);
                    REPORT_LOG.warn("PR: {} -> {}", description, result);
                } catch (RuntimeException e) {
                    REPORT_LOG.error("PR: unable to send", e);
                }
            }
        }, "ProblemReport").start();
    }
}

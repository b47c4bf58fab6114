package app.cache.manager;

import com.velledex.agent.messaging.model.AgentPluginSetting;
import com.velledex.agent.messaging.model.ProblemReportOptions;

import app.account.store.AccountManager;
import app.account.store.PreferencesManager;
import app.cache.usage.ProblemReportBackend;
import app.console.Serializer;
import app.logging.LoggerProvider;
import app.prefs.PreferencesApi;
import f.g.q.j.session.SessionManager;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;

/**
 * The management console's problem-report request (task type REQUEST_PROBLEM_REPORT): what a
 * ProblemReportTask needs to build the report from the session's logs and databases and send it.
 */
public class ProblemReportCheck {
    public static final Logger log = LoggerProvider.INSTANCE.loggerFactory.getLogger(ProblemReportCheck.class.getSimpleName());

    public final SessionManager mmcClient;
    public final PreferencesApi settings;
    public final Serializer messageParser;
    public final ProblemReportBackend agentSupport;
    /** The options of the pending request (admin notes, requesting user); null when none came. */
    public ProblemReportOptions pendingReport;
    public final ProblemReportSender reportSender;

    public ProblemReportCheck(SessionManager mmcClient, PreferencesApi settings, Serializer messageParser,
            ProblemReportBackend agentSupport, ProblemReportSender reportSender) {
        this.mmcClient = mmcClient;
        this.settings = settings;
        this.messageParser = messageParser;
        this.agentSupport = agentSupport;
        this.reportSender = reportSender;
    }

    /**
     * Reads the PROBLEM_REPORT_OPTIONS property, as an options object or as its serialized form.
     * A value of any other kind throws, which makes the task MISCONFIGURED.
     */
    public static void loadOptions(ProblemReportCheck owner, Map<String, Object> properties) {
        Object value = properties.get(AgentPluginSetting.PLUGIN_SETTING_PROPERTY_TYPE_PROBLEM_REPORT_OPTIONS);
        // A string is the serialized form. It is deserialized first, so both forms pass through
        // the same type check.
        if (value instanceof String) {
            value = owner.messageParser.deserialize((String) value);
        }
        // Null passes. With no options the report uses the device's user name and no admin notes.
        if (value != null && !(value instanceof ProblemReportOptions)) {
            throw new IllegalArgumentException("PROBLEM_REPORT_OPTIONS is not problem report options: " + value.getClass().getName());
        }
        // Replaces any earlier pending options, with null too.
        owner.pendingReport = (ProblemReportOptions) value;
    }

    /**
     * Zips the logs and databases and sends them with the request's text as the description, the
     * requesting user and the admin notes. Throws when the report can't be sent.
     */
    public static void sendProblemReport(SessionManager mmcClient, AccountManager accountMgr, PreferencesManager prefMgr,
            String agentGuid, String arguments, Logger log, PreferencesApi settings, Serializer messageParser,
            ProblemReportBackend agentSupport, ProblemReportOptions options, ProblemReportSender reportSender)
            throws IOException {
        // This is the log parameter, which shadows the class logger.
        log.warn("PR: requested by the management console for agent {}", agentGuid);
        File errorZip = agentSupport.createReportFile(mmcClient, accountMgr, prefMgr, settings, true);
        ProblemReportSender.ReportParams params = new ProblemReportSender.ReportParams();
        // The requesting user from the options wins. Otherwise the JVM's user.name is used, which
        // is empty when unset.
        params.username = options != null && options.getRequestingUser() != null ? options.getRequestingUser()
                : ProblemReportSender.getUserName();
        // The host name fills the email field, which is sent as "email".
        params.email = ProblemReportSender.getHostName();
        // The console's task arguments become the description.
        params.description = arguments;
        params.moreInfo = options == null ? null : options.getAdminNotes();
        params.errorZip = errorZip;
        // No transport is passed. sendReport counts both SUCCESS and ASYNC as sent, so a report
        // handed off as ASYNC does not throw here.
        if (!ProblemReportSender.sendReport(params, settings, null, reportSender)) {
            throw new IOException("Problem report not sent");
        }
    }
}

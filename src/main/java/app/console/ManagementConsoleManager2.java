package app.console;

import com.velledex.agent.messaging.AgentControlMessage;
import com.velledex.agent.messaging.AgentRequestHeader;
import com.velledex.agent.messaging.MessageException;
import com.velledex.agent.messaging.model.AgentMessage;
import com.velledex.agent.messaging.model.AgentPluginSetting;
import com.velledex.agent.messaging.model.AgentUtilTask;
import com.velledex.agent.messaging.model.AgentUtilTaskResult;
import com.velledex.agent.messaging.model.AgentUtilTaskResultWrapper;
import com.velledex.common.config.MoboConfigInstance;

import app.cache.manager.ProblemReportCheck;
import app.cache.manager.ProblemReportSender;
import app.cache.manager.ProblemReportTask;
import app.logging.LoggerProvider;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.TextUtils2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;

/**
 * One poll of the management console per call: check in (registering when the agent has no GUID
 * yet), take over the GUIDs and the enabled state the console sends, and post the results of the
 * agent's finished tasks.
 */
public class ManagementConsoleManager2 {
    public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(ManagementConsoleManager2.class.getSimpleName());

    /** Value of a GUID that the console has not handed out yet. */
    public static final String UNREGISTERED_GUID = "0";

    public final MmcClient client;
    public final PreferencesApi prefs;
    /** Sends the problem reports that the console requests. */
    public final ProblemReportSender reportSender;

    public ManagementConsoleManager2(MmcClient client, PreferencesApi prefs, ProblemReportSender reportSender) {
        this.client = client;
        this.prefs = prefs;
        this.reportSender = reportSender;
    }

    /**
     * Gives the agent and owner GUIDs their "not registered" value when none is stored.
     */
    public static void ensureGuids(PreferencesApi settings) {
        PrefKey[] keys = {PrefKey.MMC_AGENT_GUID, PrefKey.MMC_OWNER_GUID};
        for (PrefKey key : keys) {
            String value = settings.getString(key);
            if (value == null || value.isEmpty()) {
                settings.setString(key, UNREGISTERED_GUID);
            }
        }
    }

    public static boolean isRegistered(String agentGuid) {
        return agentGuid != null && !agentGuid.isEmpty() && !UNREGISTERED_GUID.equals(agentGuid);
    }

    /**
     * Runs one exchange with the console. Returns the delay to wait before the next one, or null
     * when the console is not configured or has disabled this agent (the thread then stops).
     */
    public PostDelay runMmcTasks(PostDelay lastDelay, ManagementConsoleManager host) {
        if (prefs.getBoolean(PrefKey.MMC_CLIENT_DISABLED)) {
            logger.warn("MMC: client disabled by the console");
            return null;
        }
        String mmcHost = prefs.getString(PrefKey.MMC_ADDRESS);
        if (mmcHost == null || mmcHost.isEmpty()) {
            return null;
        }
        if (host.suspendMgmtConsole.get()) {
            return lastDelay;
        }

        String agentGuid = prefs.getString(PrefKey.MMC_AGENT_GUID);
        boolean registered = isRegistered(agentGuid);
        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put(AgentRequestHeader.AGENT_GUID.getToken(), registered ? agentGuid : UNREGISTERED_GUID);
        headers.put(AgentRequestHeader.OWNER_GUID.getToken(), orUnregistered(prefs.getString(PrefKey.MMC_OWNER_GUID)));
        headers.put(AgentRequestHeader.AGENT_VERSION.getToken(),
                String.valueOf(MoboConfigInstance.get().getGlobal().getManagementConsoleAgentVersion()));
        try {
            AgentControlMessage reply = client.sendAgentMessage(
                    registered ? AgentControlMessage.METHOD_GET_AGENT_MESSAGE : AgentControlMessage.METHOD_BOOTSTRAP_CHECKIN,
                    mmcHost, headers, null, true);
            if (reply == null) {
                return lastDelay;
            }
            if (!reply.isEnabled()) {
                logger.warn("MMC: agent disabled by the console, reason={}", reply.getDisabledReason());
                host.setEnabled(false);
                return null;
            }
            syncGuids(reply);
            runTasks(reply, host);
            postTaskResults(host, mmcHost, headers);
        } catch (IOException | MessageException | TimeoutException e) {
            logger.warn("MMC: exchange failed, trying again later", e);
        }
        return lastDelay;
    }

    /** Registration and settings sync: the GUIDs the console sent replace the stored ones. */
    public void syncGuids(AgentControlMessage reply) {
        String agentGuid = reply.getAgentGuid();
        if (isRegistered(agentGuid) && !agentGuid.equals(prefs.getString(PrefKey.MMC_AGENT_GUID))) {
            prefs.setString(PrefKey.MMC_AGENT_GUID, agentGuid);
        }
        String ownerGuid = reply.getOwnerGuid();
        if (isRegistered(ownerGuid) && !ownerGuid.equals(prefs.getString(PrefKey.MMC_OWNER_GUID))) {
            prefs.setString(PrefKey.MMC_OWNER_GUID, ownerGuid);
        }
    }

    /** The console's task list (the reply's content): each problem-report request runs as a ProblemReportTask. */
    public void runTasks(AgentControlMessage reply, ManagementConsoleManager host) {
        Serializer serializer = ManagementConsoleManager.systemInfoSerializer;
        Object body = reply.getContentText() == null || serializer == null ? null : serializer.deserialize(reply.getContentText());
        if (!(body instanceof AgentMessage) || ((AgentMessage) body).getAgentTaskList() == null) {
            return;
        }
        for (AgentUtilTask task : ((AgentMessage) body).getAgentTaskList()) {
            for (AgentPluginSetting setting : task.getAgentPluginSettingList()) {
                if (AgentPluginSetting.PLUGIN_SETTING_TASK_TYPE_REQUEST_PROBLEM_REPORT.equals(setting.getTaskType())) {
                    new ProblemReportTask(new ProblemReportCheck(host.getAccount(), prefs, serializer, host.getSession(), reportSender),
                            prefs.getString(PrefKey.MMC_AGENT_GUID), setting.getTaskType(), task, setting, null).run();
                }
            }
        }
    }

    /** Status: the queued task results go to the console; they stay queued when that fails. */
    public void postTaskResults(ManagementConsoleManager host, String mmcHost, Map<String, String> headers)
            throws IOException, MessageException, TimeoutException {
        List<AgentUtilTaskResult> results;
        synchronized (host.agentUtilTaskResults) {
            if (host.agentUtilTaskResults.isEmpty() || ManagementConsoleManager.systemInfoSerializer == null) {
                return;
            }
            results = new ArrayList<AgentUtilTaskResult>(host.agentUtilTaskResults);
        }
        AgentUtilTaskResultWrapper wrapper = new AgentUtilTaskResultWrapper();
        wrapper.setAgentUtilTaskResultList(results);
        byte[] body = ManagementConsoleManager.systemInfoSerializer.serialize(wrapper).getBytes(TextUtils2.UTF8);
        Map<String, String> postHeaders = new LinkedHashMap<String, String>(headers);
        postHeaders.put(AgentRequestHeader.CONTENT_TYPE.getToken(), AgentControlMessage.CONTENT_TYPE_TEXT_XML);
        postHeaders.put(AgentRequestHeader.CONTENT_LENGTH.getToken(), String.valueOf(body.length));
        client.sendAgentMessage(AgentControlMessage.METHOD_POST_LOGS, mmcHost, postHeaders, body, false);
        synchronized (host.agentUtilTaskResults) {
            host.agentUtilTaskResults.removeAll(results);
        }
    }

    public static String orUnregistered(String guid) {
        return guid == null || guid.isEmpty() ? UNREGISTERED_GUID : guid;
    }
}

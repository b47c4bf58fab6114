/*
 * Handles Firebase Cloud Messaging data messages and token refreshes. Each message builds an
 * OverrideUpdater from the injected parser, settings, session manager, report backend and proxy
 * control. With a TASK_LIST key it runs the listed problem-report, YAML-update and notification
 * tasks in order. Without one it fetches YAML only when a SEND_YAML key is present. New tokens are
 * passed to ServiceManager as a command extra, and injection happens in onCreate, before any
 * message callback.
 */
package com.velledex.cacheengine.firebase;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.velledex.agent.messaging.model.FcmMessageType;
import com.velledex.cacheengine.manager.ServiceManager;

import app.prefs.PlatformFlags;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.logging.LoggerProvider;
import app.di.AppSubcomponent;
import app.di.AppContextHolder;
import app.cache.manager.ProxyControlBase;
import app.cache.usage.ProblemReportBackend;
import app.cache.manager.ProblemReportSender;
import app.json.JsonArrayNode;
import app.json.JsonNode;
import app.json.JsonObjectNode;
import app.json.JsonParser;
import app.json.JsonValue;
import f.g.notification.OverrideUpdater;
import f.g.notification.UserMessage;
import f.g.q.j.session.SessionManager;

import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;

public class MelvinorFirebaseMessagingService extends FirebaseMessagingService {

    public final static Logger logger =
            LoggerProvider.INSTANCE.loggerFactory.getLogger(MelvinorFirebaseMessagingService.class.getName());


    /**
     * All five injected fields are used only to build the per-message OverrideUpdater.
     */
    @Inject
    public PreferencesApi settings;

    @Inject
    public ProblemReportBackend yamlLoader;

    @Inject
    public JsonParser taskParser;

    @Inject
    public SessionManager taskProcessor;

    @Inject
    public ProxyControlBase textFormatter;

    /**
     * Android instantiates the service through this no-argument constructor.
     */
    public MelvinorFirebaseMessagingService() {

    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
            Map<String, String> data = remoteMessage.getData();
            // A fresh updater is built for each message; the task handling below reads its parser,
            // settings, sessionManager, reportBackend and proxyControl fields.
            OverrideUpdater updater = new OverrideUpdater(taskParser, settings, taskProcessor, yamlLoader,
                    textFormatter);
            if (data != null) {
                if (data.containsKey("TASK_LIST")) {
                    // Boolean.parseBoolean gives false for a missing key or any value other than a
                    // case-insensitive "true". When this flag is true, the first failed report or
                    // YAML task returns at once and skips the remaining tasks.
                    boolean isTransactional = Boolean.parseBoolean(data.get("IS_TRANSACTIONAL"));
                    String taskList = data.get("TASK_LIST");
                    JsonArrayNode countedTasks = updater.parser.parseArray(taskList);
                    Logger updaterLogger = OverrideUpdater.logger;
                    updaterLogger.warn("FCM: taskArray count: {}", countedTasks.size());
                    JsonArrayNode tasks = updater.parser.parseArray(taskList);
                    updaterLogger.warn("FCM: taskArray count: {}", tasks.size());
                    // Each element is cast to JsonObjectNode and checked for SEND_PR, UPDATE_YAML
                    // and DISPLAY_NOTIFICATION in that order. A task with several of these keys
                    // runs only the first match, and a task with none is skipped.
                    for (int i = 0; i < tasks.size(); i++) {
                        JsonObjectNode task = (JsonObjectNode) tasks.get(i);
                        boolean isReportTask = task.has("SEND_PR");
                        // Set only by an UPDATE_YAML task whose value is a primitive; otherwise
                        // updateYaml receives null.
                        String yamlPath = null;
                        if (isReportTask) {
                            Logger taskLogger = OverrideUpdater.logger;
                            taskLogger.warn("FCM:PR task");
                            JsonNode reportNode = task.get("SEND_PR");
                            JsonNode descriptionNode;
                            String description;
                            if (reportNode.isObject()
                                    && (descriptionNode = ((JsonObjectNode) reportNode).get("description")) != null
                                    && descriptionNode.isValue()) {
                                description = ((JsonValue) descriptionNode).asString();
                            } else {
                                description = null;
                            }
                            // Both stored GUIDs are read even when no placeholder is present. For
                            // example, "agent %AGENT_GUID%" with an agent GUID of X becomes "agent
                            // X".
                            String agentGuid = updater.settings.getString(PrefKey.MMC_AGENT_GUID);
                            String ownerGuid = updater.settings.getString(PrefKey.MMC_OWNER_GUID);
                            // description is null when SEND_PR is not an object with a primitive
                            // "description", and the report is then sent without one.
                            if (description != null && description.contains("%AGENT_GUID%")) {
                                description = description.replace("%AGENT_GUID%", agentGuid);
                            }
                            if (description != null && description.contains("%OWNER_GUID%")) {
                                description = description.replace("%OWNER_GUID%", ownerGuid);
                            }
                            PreferencesApi reportSettings = updater.settings;
                            // A report is built from the description, settings, session manager
                            // and backend and then sent. A false result is logged, and it ends the
                            // whole message only when the message is transactional.
                            if (!ProblemReportSender.sendReport(
                                    ProblemReportSender.createReport(description, reportSettings,
                                            updater.sessionManager, updater.reportBackend),
                                    reportSettings, null, null)) {
                                taskLogger.warn("FCM: failed to send PR from FCM");
                                if (isTransactional) {
                                    return;
                                }
                            }
                        } else if (task.has("UPDATE_YAML")) {
                            Logger taskLogger = OverrideUpdater.logger;
                            taskLogger.warn("FCM:YML task");
                            JsonNode yamlNode = task.get("UPDATE_YAML");
                            if (yamlNode.isValue()) {
                                yamlPath = ((JsonValue) yamlNode).asString();
                            }
                            // A false result from updateYaml is logged, and it stops the remaining
                            // tasks only under the transactional flag.
                            if (!updater.updateYaml(yamlPath)) {
                                taskLogger.warn("FCM: failed to retrieve new YML");
                                if (isTransactional) {
                                    return;
                                }
                            }
                        } else if (task.has("DISPLAY_NOTIFICATION")) {
                            OverrideUpdater.logger.warn("FCM:MSG task");
                            // The notification is shown regardless of the transactional flag, and
                            // no result is checked.
                            UserMessage userMessage = new UserMessage(task.get("DISPLAY_NOTIFICATION"));
                            // The message's own icon for this platform (the iOS one only under
                            // j2objc) and its Android flags; the sound flag comes last.
                            int icon = PlatformFlags.isJ2objc() ? userMessage.iconIos : userMessage.iconAndroid;
                            // Uses a fixed notification id, so each new message replaces the
                            // previous one instead of stacking. (startTask is the UI helper's
                            // six-argument notification: id, title, text, icon, flags, sound.)
                            updater.proxyControl.startTask(562319, userMessage.title, userMessage.description,
                                    icon, userMessage.flagsAndroid, userMessage.playSound);
                        }
                    }
                } else {
                    // Without TASK_LIST, only a SEND_YAML key is acted on, and its value is used
                    // as the YAML path. The updateYaml result is not checked on this path.
                    FcmMessageType messageType = FcmMessageType.SEND_YAML;
                    if (data.containsKey(messageType.toString())) {
                        Logger updaterLogger = OverrideUpdater.logger;
                        updaterLogger.warn("Received FCM to get the YAML from S3");
                        String yamlPath = data.get(messageType.toString());
                        updaterLogger.info("yamlPath=" + yamlPath);
                        updater.updateYaml(yamlPath);
                    }
                }
            }
    }

    /**
     * Passes the token to ServiceManager as command 505 under the extra name "fcm_token".
     */
    private void updateToken(String sToken) {
        logger.warn("FCMService Received new FCM token");

        Context applicationContext = getApplicationContext();
        PrefKey tokenKey = PrefKey.FCM_TOKEN;
        ServiceManager.sendCommandExtra(applicationContext, 505, "fcm_token", sToken);
    }

    @Override
    public void onNewToken(String token) {
        // Firebase calls this whenever it issues a new registration token.
        updateToken(token);
    }

    @Override
    public void onCreate() {
        // Injection must complete here, before onMessageReceived reads the injected fields.
        super.onCreate();
        logger.warn("FCMService MelvinorFirebaseMessagingService onCreate");
        AppSubcomponent subcomponent = (AppSubcomponent) AppContextHolder.INSTANCE.awaitContext(getApplicationContext()).getComponent();
        subcomponent.injectFirebaseMessagingService(this);
    }
}

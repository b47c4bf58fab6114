/*
 * Stores a push token in preferences and, when a management console address and agent GUID are
 * configured, serializes it into a one-item client message and posts it with agent headers. Each
 * exit path, including failures, returns the same prefs object it was given.
 */
package app.console;

import com.velledex.agent.messaging.AgentRequestHeader;
import com.velledex.agent.messaging.model.ClientMessage;
import com.velledex.agent.messaging.model.FcmFromClient;
import com.velledex.agent.messaging.ClientControlMessage;
import com.velledex.common.config.MoboConfigInstance;

import app.json.JsonParser;
import app.json.tree.GsonJsonMapper;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.util.StringUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

public class FcmTokenSender {
  public static final Charset UTF8 = Charset.forName("UTF-8");

  public static PreferencesApi sendFcmToken(
      String fcmToken,
      PreferencesApi prefs,
      JsonParser jsonWriter,
      MmcClient httpClient,
      Logger logger)
  {
    // Saved before any check, so the token is kept even when sending is disabled or skipped.
    prefs.setString(PrefKey.FCM_TOKEN, fcmToken);
    logger.debug("Send fcmToken=" + fcmToken);
    if (prefs.getString(PrefKey.MMC_ADDRESS).isEmpty()) {
      logger.debug("handleFcmToken MMC - DISABLED");
      return prefs;
    }
    // An empty agent GUID becomes "0", which counts as not registered.
    String agentGuid = StringUtils.defaultIfEmpty(prefs.getString(PrefKey.MMC_AGENT_GUID), "0");
    if (agentGuid.equals("0")) {
      logger.warn("sendFcmToken not registered with the MMC!");
      return prefs;
    }

    Map<String, String> messageHeaders = new HashMap<String, String>();
    byte[] fcmTokenMessage = null;
    try {
      ClientMessage<FcmFromClient> clientMsg = new ClientMessage<FcmFromClient>();
      ArrayList<FcmFromClient> itemList = new ArrayList<FcmFromClient>();
      clientMsg.setItemList(itemList);
      FcmFromClient fcmTokenUpload = new FcmFromClient();
      fcmTokenUpload.setFcmToken(fcmToken);
      itemList.add(fcmTokenUpload);
      // jsonWriter must be a GsonJsonMapper; a ClassCastException, like any runtime failure here,
      // is logged and leaves the message null.
      String jsonMsg = ((GsonJsonMapper) jsonWriter).toJson(clientMsg);
      fcmTokenMessage = jsonMsg != null ? jsonMsg.getBytes(UTF8) : null;
    } catch (RuntimeException e) {
      logger.error("Serialization failed, fcmToken=" + fcmToken, e);
    }
    if (fcmTokenMessage == null) {
      return prefs;
    }
    // The agent version header comes from the global configuration, not from preferences.
    int agentVersionForFeature = MoboConfigInstance.get().getGlobal().getManagementConsoleAgentVersion();
    messageHeaders.put(AgentRequestHeader.AGENT_GUID.getToken(), agentGuid);
    messageHeaders.put(AgentRequestHeader.OWNER_GUID.getToken(), StringUtils.defaultIfEmpty(prefs.getString(PrefKey.MMC_OWNER_GUID), "0"));
    messageHeaders.put(AgentRequestHeader.AGENT_VERSION.getToken(), String.valueOf(agentVersionForFeature));
    messageHeaders.put("contentType", "application/json");
    // Length is the UTF-8 byte count of the body, not the character count.
    messageHeaders.put("contentLength", String.valueOf(fcmTokenMessage.length));
    messageHeaders.put(AgentRequestHeader.FORCE_UPDATE.getToken(), "false");

    ClientControlMessage mmcResult =
        httpClient.sendClientMessageLogged(
            "fcmToken",
            messageHeaders,
            fcmTokenMessage,
            true,
            prefs,
            logger);

    // A null result is the only failure signal checked; prefs are returned either way.
    if (mmcResult == null) {
      logger.error("sendFcmToken FAILED!");
      return prefs;
    }
    logger.debug("sendFcmToken Successful!");
    return prefs;
  }
}

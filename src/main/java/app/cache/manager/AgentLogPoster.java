/*
 * Posts agent data to a management console over HTTP. uploadLogs puts a utilization result into
 * the shared pendingLogs map, keyed by message type string. When the global config allows it, it
 * also adds a system info message. It then serializes and gzips the map, adds content type and
 * length to the headers from buildRequestHeaders, and passes the result to sendRequest.
 * sendRequest puts a formatted protocol header in front of the payload, posts it to /client/rpc
 * with the configured scheme and port, and can parse the reply into an AgentControlMessage. An
 * empty server string makes both methods return before any network work.
 */
package app.cache.manager;

import com.velledex.agent.messaging.AgentControlMessage;
import com.velledex.agent.messaging.AgentRequestHeader;
import com.velledex.agent.messaging.MessageException;
import com.velledex.agent.messaging.MoboPostLogType;
import com.velledex.agent.messaging.MoboSystemInfo;
import com.velledex.agent.messaging.SystemInfoMessage;
import com.velledex.agent.messaging.model.AgentUtilTaskResult;
import com.velledex.agent.messaging.model.Message;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.account.store.PreferencesManager;
import app.cache.usage.NetworkUtil;
import app.console.ManagementConsoleManager;
import app.console.MessageProtocol;
import app.console.Serializer;
import app.util.FormatHelper;
import app.net.callbacks.Connector;
import app.net.callbacks.HttpCall;
import app.net.callbacks.HttpCallable;
import app.net.callbacks.HttpResponse;
import app.prefs.PreferencesApi;
import app.prefs.TextUtils2;
import f.g.q.j.session.SessionManager;
import app.setup.auth.ZipUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;

public class AgentLogPoster {

    /**
     * Shared static map from message type string to the messages of that type. uploadLogs clears
     * and refills it on every call, so it holds only the batch of the most recent upload.
     */
    public static Map<String, List<? extends Message>> pendingLogs = new HashMap<String, List<? extends Message>>();

    /**
     * Returns a new mutable map holding the agent identification headers: GUID, console agent
     * version, build and license info. Callers such as uploadLogs can add their own entries
     * without affecting any other request.
     */
    public static Map<String, String> buildRequestHeaders(final String agentGuid) {


        final int managementConsoleAgentVersion = MoboConfigInstance.get().getGlobal().getManagementConsoleAgentVersion();
        // report an unknown build when no version is available
        String build = MoboConfig.getCurrentVersion();
        if (build == null) {
            build = "unknown";
        }


        final String agentLicenseInfoEnc = new HashMap<>().toString();
        final Map<String, String> headers = new HashMap<String, String>();
        headers.put(AgentRequestHeader.AGENT_GUID.getToken(), agentGuid);
        // The integer version read above is sent as its decimal string, for example 7 becomes "7".
        headers.put(AgentRequestHeader.AGENT_VERSION.getToken(), String.valueOf(managementConsoleAgentVersion));
        headers.put(AgentRequestHeader.AGENT_BUILD.getToken(), build);
        headers.put(AgentRequestHeader.AGENT_LICENSE_INFO.getToken(), agentLicenseInfoEnc);

        return headers;

    }

    /**
     * Returns the parsed control message only when expectResponse is true, and null otherwise. It
     * throws IOException when there is no response, when the status is not 200, or when an
     * expected body is missing. server must be non-null because isEmpty is called on it.
     */
    public static AgentControlMessage sendRequest(final String messageType,
                                                  final Map<String, String> headers, final String server, final byte[] payload, boolean expectResponse)
            throws IOException, MessageException, TimeoutException {

        // An empty server means no console is set up, so the caller gets a control message with
        // isEnabled false and no request is made.
        if (server.isEmpty()) {
            AgentControlMessage message = new AgentControlMessage();
            message.setIsEnabled(Boolean.FALSE);
            return message;
        }

        // BUILD POSTED DATA
        final String headerText = MessageProtocol.formatServerMessage(messageType, headers);
        // The header text is encoded as UTF-8 so its bytes can be joined directly to the binary
        // payload.
        final byte[] headerBytes = headerText.getBytes(TextUtils2.UTF8);


        // header followed by the payload, missing chunks are skipped
        final byte[][] chunks = {headerBytes, payload};
        // The first pass adds up the lengths so the array has the exact size, and the second pass
        // copies the chunks in order. For example, a 120-byte header and a 300-byte payload give a
        // 420-byte array with the payload starting at offset 120. A null payload sends the header
        // alone.
        int totalLength = 0;
        for (final byte[] chunk : chunks) {
            if (chunk == null) {
                continue;
            }
            totalLength += chunk.length;
        }
        final byte[] totalPayload = new byte[totalLength];
        int writeOffset = 0;
        for (final byte[] chunk : chunks) {
            if (chunk == null) {
                continue;
            }
            System.arraycopy(chunk, 0, totalPayload, writeOffset, chunk.length);
            writeOffset += chunk.length;
        }

        final GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();
        int port;
        // The same useSSL flag picks both this port and the scheme below, so an https URL always
        // gets the SSL port.
        if (globalConfig.getUseSSL()) {
            port = globalConfig.getManagementConsoleSSLPort();
        } else {
            port = globalConfig.getManagementConsolePort();
        }

        URL serverUrl;
        app.net.callbacks.HttpCallable call;
        try {
            serverUrl = new URL(MoboConfigInstance.get().getGlobal().getUseSSL() ? "https" : "http",
                    server, port, "/client/rpc");
            call = NetworkUtil.createRequest("POST", serverUrl.toString(),
                    null, totalPayload);
        } catch (ParseException e) {
            throw new MalformedURLException(e.getMessage());
        }


        HttpResponse response = null;
        try {


            Connector.RequestFlag[] flags = {};

            // Runs the POST with a 40000 timeout and no request flags.
            response = ((HttpCall) call).execute(40000L, flags);

        } catch (ParseException e) {
            throw new IOException(e.getMessage() + ' ' + serverUrl.toString());
        }

        // Any result other than a 200 response is a failure. The message is the URL, followed by "
        // - " and the status line when a response exists, with "Request failed: " in front.
        if (response == null || response.statusLine.statusCode != 200) {

            String errorMessage = serverUrl.toString();
            if (response != null) {
                errorMessage = FormatHelper.appendSeparator(errorMessage, " - ").append(response.statusLine).toString();
            }
            throw new IOException(FormatHelper.concat("Request failed: ", errorMessage));
        }

        AgentControlMessage ctrlMsg = null;

        // The body is read only when a reply is expected, and then a null body counts as an error
        // rather than a null result.
        if (expectResponse) {
            final byte[] bytes = response.getBytes2();
            if (bytes == null) {
                throw new IOException("Expecting response but there was none.");
            }

            ctrlMsg = MessageProtocol.parseAgentMessage(new BufferedInputStream(
                    new ByteArrayInputStream(bytes)));
        }


        return ctrlMsg;
    }

    /**
     * Nothing from the posting step escapes this method: every Throwable is caught and logged. The
     * request is sent with expectResponse false, so any console reply is ignored.
     */
    public static void uploadLogs(SessionManager sessionManager, PreferencesManager preferencesManager, PreferencesApi preferences,
                                  AgentUtilTaskResult stats, String agentGuid, String server, Logger log, Serializer serializer) {


        if (server.isEmpty()) {
            return;
        }

        List<AgentUtilTaskResult> stData = new ArrayList<AgentUtilTaskResult>();
        stData.add(stats);
        // Clearing first stops entries from an earlier call from being sent again, for example a
        // SYSTEM_INFO entry after the config flag has been turned off.
        pendingLogs.clear();
        pendingLogs.put(MoboPostLogType.AGENT_UTIL.getMessageTypeString(), stData);


        if (MoboConfigInstance.get().getGlobal().isPostSystemInfoToMmc()) {
            try {
                List<SystemInfoMessage> siData = new ArrayList<SystemInfoMessage>(1);
                SystemInfoMessage siMessage = new SystemInfoMessage();
                MoboSystemInfo reportText = ManagementConsoleManager.buildSystemInfo(sessionManager, preferencesManager, preferences);
                siMessage.setSystemInfo(reportText);
                siMessage.setServerDateTimeMillis(System.currentTimeMillis());
                siData.add(siMessage);
                pendingLogs.put(MoboPostLogType.SYSTEM_INFO.getMessageTypeString(),
                        siData);
            } catch (RuntimeException e) {

                log.warn(FormatHelper.newBuilder("Problem occurred while retrieving system info: ")
                        .append(e.getMessage()).toString(), e);
            }
        }

        if (pendingLogs.size() > 0) {


            try {

                // The serialized map is gzipped, and the content length header then reports the
                // compressed size, not the serialized size.
                byte[] payload = ZipUtil.gzipBytes(serializer.serialize(pendingLogs));

                int total = payload.length;

                final Map<String, String> headers = AgentLogPoster.buildRequestHeaders(agentGuid);
                headers.put(AgentRequestHeader.CONTENT_TYPE.getToken(),
                        "application/zip");
                headers.put(AgentRequestHeader.CONTENT_LENGTH.getToken(),
                        String.valueOf(total));

                sendRequest("postLogs", headers,
                        server, payload, false);

                log.debug("Writing payload complete: bytes=" + total);

            } catch (Throwable e) {
                log.error("Unexpected error posting logs", e);
                // Catching Throwable also catches OutOfMemoryError, which gets a second log entry
                // with the number of entries in the map.
                if (e instanceof OutOfMemoryError) {
                    log.error(FormatHelper.newBuilder("OutOfMemoryERror posting logs, payloadMap size: ")
                            .append(pendingLogs.size()).toString(), e);

                }
            }
        }

    }

}

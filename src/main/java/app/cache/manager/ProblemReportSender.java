package app.cache.manager;

import java.net.Socket;
import java.util.Map;

import app.cache.usage.ReportResult;
import app.console.Transport;
import app.prefs.PreferencesApi;
import app.prefs.ResultCallback;

/**
 * Sends one problem report.
 */
public interface ProblemReportSender {
    ReportResult send(Map<String, Object> map, String query, String ownerGuid, String agentGuid,
            PreferencesApi context, Transport transport, ResultCallback<Socket> callback,
            boolean flag, ResultCallback<Object> resultCallback);
}

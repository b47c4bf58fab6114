/*
 * Builds the problem-report upload URL from preferences and the global config, then submits the
 * form fields as a multipart report. The URL starts with the scheme and ADMIN_URL, adds a port
 * only when SSL is on, then the post-handler path, the owner and agent GUID segments and an
 * optional query. The send parameters named context and transport hide the fields of the same
 * names, so the constructor's objects are reached only through this.
 */
package app.cache.manager;

import app.cache.usage.MultipartProblemReport;
import app.cache.usage.ReportResult;
import app.console.Transport;
import app.json.JsonParser;
import app.logging.LoggerProvider;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.ResultCallback;
import app.prefs.TextUtils2;
import app.util.FormatHelper;

import com.velledex.common.config.MoboConfigInstance;

import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

public class EmailReportSender implements ProblemReportSender
{
	public static final Logger LOGGER = LoggerProvider.INSTANCE.loggerFactory
			.getLogger(EmailReportSender.class.getName());
	public final ProxyControlBase context;
	public JsonParser transport;

	public EmailReportSender(ProxyControlBase context, JsonParser transport) {
		this.context = context;
		this.transport = transport;
	}

	@Override
	public ReportResult send(Map<String,Object> map, String query, String ownerGuid, String agentGuid,
			PreferencesApi context, Transport transport, ResultCallback<Socket> callback,
			boolean flag, ResultCallback<Object> resultCallback) {
		final boolean useSsl = context.getBoolean(PrefKey.PROBLEM_REPORT_SSL);
		final String protocol = useSsl ? "https" : "http";
		String serverUrl = protocol +"://" + context.getString(PrefKey.ADMIN_URL);
		// The report server port is only appended for SSL connections
		if (useSsl) {
			serverUrl = FormatHelper.joinToBuilder(serverUrl, ":")
					.append(MoboConfigInstance.get().getGlobal().getProblemReportServerPort())
					.toString();
		}
		serverUrl = serverUrl
				+ MoboConfigInstance.get().getGlobal().getProblemReportServerPostHandler();
		String ownerGuid2 = ownerGuid;
		// An empty owner GUID falls back to the configured default owner GUID. If that is also
		// empty, the owner segment is skipped.
		if (TextUtils2.isEmptyString(ownerGuid2)) {
			ownerGuid2 = MoboConfigInstance.get().getGlobal().getManagementConsoleOwnerGuid();
			LOGGER.warn("Device not yet registered, using default MCOG: {}", ownerGuid2);
		}
		if (TextUtils2.isNotEmptyString(ownerGuid2)) {
			serverUrl = FormatHelper.concat(serverUrl, "/", ownerGuid2);
		}
		// Example: owner o1, agent a2 and query x=1 turn the base URL into base/o1/a2?x=1. Empty
		// GUIDs and a null query add nothing.
		if (TextUtils2.isNotEmptyString(agentGuid)) {
			serverUrl = FormatHelper.concat(serverUrl, "/", agentGuid);
		}
		if (query != null) {
			serverUrl = FormatHelper.concat(serverUrl, "?", query);
		}
		LOGGER.warn("prEmail: Sending support request to {}", serverUrl);
		if (LOGGER.isDebugEnabled()) {
			// The form map is turned into a string only when debug logging is on.
			LOGGER.debug("Owner GUID: " + ownerGuid2 + "  Agent GUID: " + agentGuid + "\n  Form Params: " + map.toString() + "\n");
		}
		HashMap<String,String> headers = new HashMap<>();
		MultipartProblemReport report = new MultipartProblemReport(this.transport);

		// Uses this.transport and this.context, the constructor's objects, not the send
		// parameters. The header map is always empty.
		ReportResult result = report.submit(serverUrl, map, headers,
				transport, callback, this.context, 1200000, flag, resultCallback);

		return result;
	}
}

/*
 * Chooses how problem reports are sent. If the global config has a problem-report call for the
 * "akamai" auth provider, create builds a ProblemReportSubmitter on that call's path; otherwise it
 * returns an EmailReportSender. Every call builds a new sender from the same call factory, proxy
 * control and parser.
 */
package app.cache.manager;

import app.cache.error.WrappedException;
import app.cas.protocol.ProblemReportSubmitter;
import app.json.JsonParser;
import app.prefs.Provider2;

import com.velledex.common.config.AuthProviderConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.WebApiConfig;

public class ProblemReportProvider implements ProblemReportFactory
{
	public final Provider2.Factory2 callFactory;
	public final ProxyControlBase context;
	public final JsonParser transport;

	public ProblemReportProvider(Provider2.Factory2 callFactory, ProxyControlBase context,
			JsonParser transport) {
		this.callFactory = callFactory;
		this.context = context;
		this.transport = transport;
	}

	/**
	 * Synchronized on the provider, so concurrent create calls run one at a time.
	 */
	@Override
	public synchronized ProblemReportSender create() {
		ProblemReportSender reporter = null;
		try {
			// A WrappedException anywhere in this lookup selects the fallback below; any other
			// exception reaches the caller.
			WebApiConfig.WebApiEndpointConfig call = MoboConfigInstance.get().getGlobal().getAuthProvider("akamai").getApi().getCall(AuthProviderConfig.Calls.PROBLEMREPORT.toString());
			reporter = new ProblemReportSubmitter(call.getPath(), callFactory, context, transport);
		} catch (WrappedException ex) {
			// No usable API call configured: fall back to the direct report sender
			reporter = new EmailReportSender(context, transport);
		}
		return reporter;
	}
}

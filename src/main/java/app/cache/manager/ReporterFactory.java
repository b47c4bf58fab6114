/*
 * Builds one report sink and hands the same instance to every later caller. The choice depends on
 * the global config's auth provider type: SPS selects a DelayedReportSender wired with the auth,
 * CAS and preferences APIs, the protection status source and the proxy session; anything else
 * selects an EventReporter. setEventSender and applyConfig only store their argument, so they must
 * run before the first createReporter to take effect.
 */
package app.cache.manager;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.ReportConfig;

import app.account.match.ProxyService;
import f.g.setup.ProtectionStatusSource;
import app.prefs.PreferencesApi;
import app.cache.error.WrappedException;
import app.report.events.EventReporter;
import app.report.events.ReportEventListener;
import app.report.events.ReportSink;
import app.report.events.ReportTarget;
import app.cas.protocol.CasApi;
import app.sps.auth.SpsAuthApi;
import app.report.delayed.DelayedReportSender;

public class ReporterFactory implements ReportTarget {

    public final SpsAuthApi context;
    public final CasApi client;
    public final PreferencesApi settings;
    public ProtectionStatusSource callback;
    public ProxyService session;

    public ReportSink reporter;

    public ReporterFactory(
            SpsAuthApi context,
            CasApi client,
            PreferencesApi settings) {
        this.context = context;
        this.client = client;
        this.settings = settings;
    }

    @Override
    public void setEventSender(ProxyService session) {
        this.session = session;
    }

    @Override
    public synchronized ReportSink createReporter(ReportEventListener listener) {
        // Creation is synchronized and lazy, so concurrent first calls build one sink and later
        // setter calls never rebuild it.
        if (this.reporter == null) {
            String providerType = null;
            ReportConfig config = MoboConfigInstance.get().getGlobal().getReporting();
            // A WrappedException leaves providerType null, which selects EventReporter, as does
            // any value other than SPS in any letter case.
            try {
                providerType = MoboConfigInstance.get()
                        .getGlobal()
                        .getAuthProviderType("akamai");
            } catch (WrappedException ignore) {
            }
            if ("SPS".equalsIgnoreCase(providerType)) {
                this.reporter = new DelayedReportSender(
                        config, context, client, settings, callback, session);
            } else {
                this.reporter = new EventReporter(config, settings, session);
            }
        }
        return this.reporter;
    }

    @Override
    public void applyConfig(ProtectionStatusSource callback) {
        this.callback = callback;
    }
}

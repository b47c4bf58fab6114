/*
 * Declares a problem-report backend: building a report file from session, account and preference
 * state, optionally with secrets, sending a report for an error and operation, a readiness check
 * and a list of names.
 */
package app.cache.usage;

import f.g.q.j.session.SessionManager;
import app.cache.manager.ProblemReportSender;
import app.account.store.AccountManager;
import app.account.store.PreferencesManager;
import app.prefs.PreferencesApi;

import java.io.File;
import java.util.List;

public interface ProblemReportBackend {
    File createReportFile(SessionManager sessionMgr, AccountManager accountManager, PreferencesManager settings, PreferencesApi cfg, boolean includeSecrets);


    void sendReport(Object errorText, String operation, SessionManager sessionMgr, PreferencesApi cfg, ProblemReportSender sender);

    boolean isReady();

    List<String> getNames();
}

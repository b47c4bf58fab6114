package app.config.sync;

import com.velledex.agent.messaging.model.AgentUtilTaskResult;

import app.account.store.PreferencesManager;
import app.cache.usage.ProblemReportBackend;
import f.g.q.j.session.SessionManager;

/**
 * What the management-console tasks need from the thread that runs them: the agent's identity,
 * its stores, and where task results and enable/suspend changes go.
 */
public interface ReportTaskHost {
    String getAgentGuid();

    SessionManager getAccount();

    void setAutoSend(boolean autoSend);

    ProblemReportBackend getSession();

    void setEnabled(boolean enabled);

    void reportResult(AgentUtilTaskResult result);

    PreferencesManager getPreferencesManager();
}

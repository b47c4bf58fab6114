/*
 * Declares the trial and survey operations: reading the trial config and its phases, choosing a
 * survey to show, checking and recording completion, scheduling reminders, building survey URLs
 * and sending problem reports.
 */
package app.prefs;

import app.cache.error.WrappedException;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.trial.TrialConfig;
import com.velledex.common.config.trial.TrialPhaseConfig;

public interface TrialManager {

    TrialConfig getTrialConfig();

    TrialPhaseConfig findSurveyToShow(boolean showSurvey);

    boolean hasAlertReminder(TrialPhaseConfig survey);

    boolean isSurveyDone(TrialPhaseConfig survey);

    void markSurveyCompleted(TrialPhaseConfig survey);

    boolean isTrialExpired();

    boolean isTrialEnabled();

    TrialPhaseConfig getCurrentPhase();

    void sendPr(String description);

    void onConfigUpdated(MoboConfig config);

    void scheduleInstallReminder();

    /**
     * The only method here declared to throw WrappedException.
     */
    String buildSurveyUrl(String url) throws WrappedException;

    boolean isSurveyCompleteUrl(TrialPhaseConfig survey, String url);

    TrialPhaseConfig findPhaseByName(String phase);
}

/*
 * Callbacks for trial handling: two checks decide whether a reminder or survey is due, and the
 * rest show them, apply a trial phase or signal a trial change.
 */
package app.prefs;

import com.velledex.common.config.trial.ReminderConfig;
import com.velledex.common.config.trial.SurveyConfig;
import com.velledex.common.config.trial.TrialPhaseConfig;

public interface TrialEventListener {


    boolean isReminderDue(ReminderConfig config);

    boolean isSurveyDue(SurveyConfig config);

    void showReminder(ReminderConfig reminder);

    void showSurvey(SurveyConfig survey);

    void applyTrialPhase(TrialPhaseConfig trialPhaseConfig);

    void onTrialChanged();
}

/*
 * Handles the survey exit dialog: the positive button reports exit as not complete through the
 * fragment's exitListener, and every button cancels the dialog.
 */
package app.debug.stats;

import android.content.DialogInterface;

public class ExitClickListener implements DialogInterface.OnClickListener {

    public final SurveyFragment surveyFragment;
    public ExitClickListener(SurveyFragment surveyFragment) {
        this.surveyFragment = surveyFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(which == DialogInterface.BUTTON_POSITIVE) {
            surveyFragment.exitListener.onSurveyExit(false);
        }
        dialog.cancel();
    }
}

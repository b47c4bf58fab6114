/*
 * Checks the support form when it is clicked and either shows every problem at once or saves the
 * details and sends the report. It copies the four text fields into the activity's report fields
 * and collects one localized error line per failed check in activity.pendingValue. If any errors
 * were found, it stops with an error dialog. If not, it records the attach-debug choice, stores
 * the name and email in the activity's preferences, and starts a ReportTask.
 */
package app.ui.listeners;

import android.content.SharedPreferences.Editor;
import android.view.View;

import com.velledex.cacheengine.app.misc.SendSupportRequestActivity;
import com.velledex.common.config.LocalizedTextConfig;

import app.alerts.AlertManager;
import app.setup.auth.JsonUtils;
import net.jalvovia.util.UrlUtils;

import java.util.regex.Pattern;

/**
 * Validates the support request form of SendSupportRequestActivity and sends the problem report.
 */
public class SendSupportRequestClickListener implements View.OnClickListener
{
    public final SendSupportRequestActivity activity;
    
    /**
     * Initializes listener instance.
     * 
     * @param owningActivity
     *            SendSupportRequestActivity
     */
    public SendSupportRequestClickListener(SendSupportRequestActivity owningActivity)
    {
        activity = owningActivity;
    }
    
    @Override
    public void onClick(View v)
    {
        activity.reportName = activity.nameEdit.getText().toString();
        activity.reportEmail = activity.emailEdit.getText().toString();
        activity.reportDescription = activity.descriptionEdit.getText().toString();
        activity.reportMoreInfo = activity.moreInfoEdit.getText().toString();
        // pendingValue is reset so that errors from an earlier click are not carried over. It
        // stays null only while every check passes.
        activity.pendingValue = null;

        // Each failed check appends its message through combineLines. An empty email fails both
        // its empty check and the pattern check, so both messages appear.
        if (activity.reportName.length() == 0)
        {
            activity.pendingValue = SendSupportRequestActivity.combineLines(activity, activity.pendingValue,
                LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.problemNameError.name()));
        }
        if (activity.reportEmail.length() == 0)
        {
            activity.pendingValue = SendSupportRequestActivity.combineLines(activity, activity.pendingValue,
                LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.problemEmailErrorEmpty.name()));
        }

        // The e-mail pattern is compiled lazily on first use
        String email = activity.reportEmail;
        boolean matches;
        synchronized (UrlUtils.class)
        {
            if (UrlUtils.emailPattern == null)
            {
                UrlUtils.emailPattern = Pattern.compile("^[\\w!#$%&\u00e2\u20ac\u2122*+/=?`{|}~^-]+(?:\\.[\\w!#$%&\u00e2\u20ac\u2122*+/=?`{|}~^-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,6}$");
            }
            // The email is trimmed only for matching, so surrounding spaces pass the check but
            // stay in the saved value.
            matches = UrlUtils.emailPattern.matcher(email.trim()).matches();
        }
        if (!matches)
        {
            activity.pendingValue = SendSupportRequestActivity.combineLines(activity, activity.pendingValue,
                LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.problemEmailErrorInvalid.name()));
        }
        if (activity.reportDescription.length() == 0)
        {
            activity.pendingValue = SendSupportRequestActivity.combineLines(activity, activity.pendingValue,
                LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.problemDescError.name()));
        }
        // The more-info field is checked only when moreInfoRequired is set.
        if (activity.reportMoreInfo.length() == 0 && activity.moreInfoRequired)
        {
            activity.pendingValue = SendSupportRequestActivity.combineLines(activity, activity.pendingValue,
                LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.problemMoreInfoError.name()));
        }

        // If there is any error, the dialog lists all the collected lines and nothing is saved or
        // sent.
        if (activity.pendingValue != null)
        {
            AlertManager.showErrorDialogWithResId(
                activity,
                LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.missingData.name()),
                activity.pendingValue, android.R.string.ok, false);
            return;
        }
        else
        {
            // The email is masked in the log, while the other fields are logged as typed.
            SendSupportRequestActivity.LOGGER.debug("Send Problem report: {} email: {} Desc: {} Info: {}",
                    activity.reportName, JsonUtils.mask(activity.reportEmail), activity.reportDescription, activity.reportMoreInfo);
        }

        // if user selected to send extra (debug) data to include with problem
        // report, set boolean to true. Otherwise leave at the default of false
        if (activity.attachExtraCheck.isChecked())
            activity.attachDebugFiles = true;
        else
            activity.attachDebugFiles = false;
        
        // Save name and email address for the next time they're needed
        Editor edit = activity.prefs.edit();
        // Name and email are saved only after every check has passed, each in its own committed
        // edit.
        edit.putString("problemRptName", activity.reportName);
        edit.commit();
        edit = activity.prefs.edit();
        edit.putString("problemRptEmail", activity.reportEmail);
        edit.commit();
            
        (activity.new ReportTask(activity)).execute("");
    }
}

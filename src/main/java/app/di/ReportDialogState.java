/*
 * Singleton that shows the outcome of a report request in a dialog. checkPending turns an
 * in-progress status into the result stored under LAST_PR_RESULT and shows any final result once.
 * showResult chooses a localized or fixed English title and message according to the result's
 * ordinal.
 */
package app.di;

import android.app.Activity;

import app.alerts.AlertManager;
import app.cache.usage.ReportResult;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;

import com.velledex.common.config.LocalizedTextConfig;

public enum ReportDialogState {
    INSTANCE;

    private ReportDialogState() {
        // Localized texts are used unless a caller sets this public field to false.
        localized = true;
    }

    public boolean localized;
    /**
     * Null means there is nothing to show, and INPROGRESS means a result is awaited from
     * preferences. Any other value is shown on the next checkPending call and then cleared.
     */
    public ReportResult status;

    public void checkPending(Activity activity, PreferencesApi prefs) {
        ReportResult result = ReportResult.INPROGRESS;
        // Locking on the singleton keeps two concurrent callers from loading or showing the same
        // result twice.
        synchronized (this) {
            if (status == result) {
                PrefKey key = PrefKey.LAST_PR_RESULT;
                String value = prefs.getString(key);
                if (value != null && value != result.name()) {
                    // An unknown name makes valueOf throw; the catch leaves status as INPROGRESS
                    // and keeps the key for the next check.
                    try {
                        status = ReportResult.valueOf(value);
                        // The key is removed only after a successful parse, so each stored result
                        // is consumed once.
                        prefs.removeKey(key);
                    } catch (IllegalArgumentException expected) {
                        // stored value is not a known result name
                    }
                }
            }
            if (status != null && status != result) {
                showResult(activity, status, false);
                // Cleared after showing, so the dialog appears only once per result.
                status = null;
            }
        }
    }

    public void showResult(Activity a, ReportResult result, boolean closeOnTap) {
        String title = localized
                ? LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.problemReport.name())
                : "CCPA Request";
        String msg;
        // first result: sent, second: queued for background sending, any other: failed
        switch (result.ordinal()) {
            case 0:
                msg = localized
                        ? LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.prSendSuccessMessage.name())
                        : "Your CCPA request has been sent.  Thank you.";
                break;
            case 1:
                msg = localized
                        ? LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.prBackgroundSendMessage.name())
                        : "Your CCPA request will be sent in the background. Thank you.";
                break;
            default:
                // The failure template is formatted with one empty-string argument.
                msg = localized
                        ?
                        String.format(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.prSendFailureMessageTemplate.name()),
                                "")
                        :
                        "Unable to send CCPA request. Please make sure you have network connectivity and try again.";
                break;
        }
        // The dialog has an OK button; checkPending always passes false for closeOnTap.
        AlertManager.showErrorDialogWithResId(a, title, msg, android.R.string.ok, closeOnTap);
    }
}

/*
 * Turns the outcome of a problem-report send into a user notification through
 * ProxyControlBase.startSession. Every outcome is logged, but a notification is shown only when
 * the report was user-triggered.
 */
package app.cache.usage;

import com.velledex.common.config.LocalizedTextConfig;

import app.cache.manager.ProxyControlBase;
import app.util.StringUtils;
import app.net.callbacks.HttpResponse;
import app.prefs.ResultCallback;

/** what to do with the PR send confirmation */
public class ProblemReportCallback implements ResultCallback<Object> {
    /** true if this PR was triggered by an end user */
    public final boolean enabled;

    // used to display the notification
    public final ProxyControlBase sender;

    public ProblemReportCallback(boolean userTriggered, ProxyControlBase sender) {
        enabled = userTriggered;
        this.sender = sender;
    }

    @Override
    public void callback(Object result) {
        // Logs the whole response only at debug level and otherwise just its status line; results
        // that are not responses log their class.
        ProblemReportSubmitter.logger.warn("PR callback: {}", result == null ? "null" : (result instanceof HttpResponse) ? ProblemReportSubmitter.logger.isDebugEnabled() ? result : ((HttpResponse) result).statusLine : result.getClass());
        if (!enabled)
            return;


        String msg = null;
        String TITLE = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.problemReport.name());
        if (result instanceof HttpResponse) {
            HttpResponse response = (HttpResponse) result;
            msg = response.getBodyString();
            // An empty body gets a stock success or failure text chosen by status. A non-empty
            // error body (400 or above) is parsed as JSON, and its title field replaces the raw
            // text if present, with parse failures ignored. A non-empty body under 400 is shown as
            // is.
            if (StringUtils.isEmpty(msg))
                if (response.statusLine.statusCode == 200)
                    msg = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.prSendSuccessMessage.name());
                else
                    msg = String.format(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.prSendFailureMessageTemplate.name()), response.statusLine.statusCode);
            else if (response.statusLine.statusCode >= 400) {
                try {
                    if (ProblemReportSubmitter.settings != null) {
                        String txt = ProblemReportSubmitter.settings.parseTree(msg).get("title").toString();
                        if (!StringUtils.isEmpty(txt))
                            msg = txt;
                    }
                } catch (Exception ignored) {
                }
            }
        } else if (result instanceof Exception) {
            Exception err = (Exception) result;
            msg = err.getLocalizedMessage();
        } else
            // generic error, nothing much we can do
            msg = String.format(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.prSendFailureMessageTemplate.name()), "");
        // Title and message go to the session starter with fixed flags; TITLE is the localized
        // problem-report string.
        sender.startSession(21, TITLE, msg, true, true);
    }
}

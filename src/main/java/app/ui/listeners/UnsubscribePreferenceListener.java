/*
 * Opens the subscriptions screen in unsubscribe mode for a result under request code 113. The
 * subscribe and resubscribe listeners use the same code, so the request code alone does not tell
 * the three apart in the result.
 */
package app.ui.listeners;

import android.content.Intent;
import android.preference.Preference;

import com.velledex.cacheengine.app.misc.HelpActivity;
import com.velledex.cacheengine.app.misc.SubscriptionsActivity;

public class UnsubscribePreferenceListener implements Preference.OnPreferenceClickListener
{
    public final HelpActivity activity;

    public UnsubscribePreferenceListener(final HelpActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(final Preference pref)
    {
        Intent intent = SubscriptionsActivity.createIntent(
        		activity.getApplicationContext(), "unsubscribe", true);

        // 113: request code of the subscription screen
        activity.startActivityForResult(intent, 113);
        // Returning true marks the click as handled.
        return true;
    }
}

/*
 * Preference click listener that opens the subscriptions screen in subscribe mode for a result. It
 * uses the same intent arguments and request code as SubscribePreferenceListener.
 */
package app.ui.listeners;

import android.content.Intent;
import android.preference.Preference;

import com.velledex.cacheengine.app.misc.HelpActivity;
import com.velledex.cacheengine.app.misc.SubscriptionsActivity;

public class ResubscribePreferenceListener implements Preference.OnPreferenceClickListener
{
    public final HelpActivity activity;

    public ResubscribePreferenceListener(final HelpActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(final Preference pref)
    {
        Intent intent = SubscriptionsActivity.createIntent(activity.getApplicationContext(), "subscribe", true);
        // 113: request code of the subscription screen
        activity.startActivityForResult(intent, 113);
        // Returning true marks the click as handled.
        return true;
    }
}

/*
 * Preference click listener that starts the subscriptions screen in subscribe mode, waits for its
 * result under request code 113, and returns true so the click counts as handled.
 */
package app.ui.listeners;

import android.content.Intent;
import android.preference.Preference;

import com.velledex.cacheengine.app.misc.HelpActivity;
import com.velledex.cacheengine.app.misc.SubscriptionsActivity;

public class SubscribePreferenceListener implements Preference.OnPreferenceClickListener
{
    public final HelpActivity activity;

    public SubscribePreferenceListener(final HelpActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(final Preference preference)
    {
        Intent intent = SubscriptionsActivity.createIntent(
            activity.getApplicationContext(), "subscribe", true);

        // 113: request code of the subscription screen
        activity.startActivityForResult(intent, 113);
        return true;
    }
}

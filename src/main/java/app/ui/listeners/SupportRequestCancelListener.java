/*
 * Cancel button listener for the support request screen that finishes the activity without
 * checking, saving or sending the form.
 */
package app.ui.listeners;

import android.view.View;

import com.velledex.cacheengine.app.misc.SendSupportRequestActivity;

/** Closes the support request page. */
public class SupportRequestCancelListener implements View.OnClickListener
{
    public final SendSupportRequestActivity activity;

    public SupportRequestCancelListener(final SendSupportRequestActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
        activity.finish();
    }
}

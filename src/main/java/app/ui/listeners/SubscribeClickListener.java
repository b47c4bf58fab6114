/*
 * Click listener for a subscribe button that hands the click to
 * SubscribeDialogListener.onSubscribeClicked, which SubscriptionDialogHandler implements.
 */
package app.ui.listeners;

import android.view.View;

/**
 * Subscribe button click listener
 */
public class SubscribeClickListener implements View.OnClickListener
{
    public final SubscribeDialogListener callback;

    public SubscribeClickListener(final SubscribeDialogListener callback)
    {
        this.callback = callback;
    }

    @Override
    public void onClick(final View view)
    {
        callback.onSubscribeClicked();
    }
}

/*
 * Reacts to the subscribe dialog held by the screen. A subscribe click dismisses that dialog and
 * opens the subscriptions screen for a result under request code 113, a cancel only dismisses it,
 * and a dismissal does nothing.
 */
package app.welviza;

import android.content.Intent;

import com.velledex.cacheengine.app.misc.SubscriptionsActivity;

import app.ui.listeners.SubscribeDialogListener;

public class PremiumDialogListener implements SubscribeDialogListener
{
    public final WelviZaScreen controller;

    public PremiumDialogListener(WelviZaScreen controller)
    {
        this.controller = controller;
    }

    @Override
    public void onSubscribeClicked()
    {
        controller.dialog.dismiss();

        final Intent subs = SubscriptionsActivity.createIntent(controller.getContext(), "subscribe", true);
        controller.activity.startActivityForResult(subs, 113);
    }

    @Override
    public void onDismissed()
    {
    }

    @Override
    public void onCancelled()
    {
        controller.dialog.dismiss();
    }
}

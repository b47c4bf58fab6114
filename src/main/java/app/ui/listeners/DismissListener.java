/*
 * Forwards any dismissal of the subscription dialog to SubscribeDialogListener.onDismissed on the
 * shared callback.
 */
package app.ui.listeners;

import android.content.DialogInterface;

/**
 * Subscription dialog dismiss listener
 */
public class DismissListener implements DialogInterface.OnDismissListener
{
	public final SubscribeDialogListener callback;

	public DismissListener(final SubscribeDialogListener callback)
	{
		this.callback = callback;
	}

	@Override
	public void onDismiss(final DialogInterface dialog)
	{
		callback.onDismissed();
	}
}

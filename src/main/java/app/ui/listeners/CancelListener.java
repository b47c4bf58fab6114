/*
 * Sends a dialog cancel, such as a back press, to SubscribeDialogListener.onCancelled, so it is
 * handled the same way as the cancel button.
 */
package app.ui.listeners;

import android.content.DialogInterface;

/**
 * Subscription dialog cancel listener
 */
public class CancelListener implements DialogInterface.OnCancelListener
{
	public final SubscribeDialogListener callback;
	
	public CancelListener(final SubscribeDialogListener callback)
	{
		this.callback = callback;
	}
	
	@Override
	public void onCancel(final DialogInterface dialog)
	{
		callback.onCancelled();
	}
}

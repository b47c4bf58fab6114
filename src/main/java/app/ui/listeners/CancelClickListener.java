/*
 * Click listener for a cancel button that reports the cancel to the shared
 * SubscribeDialogListener, the same callback CancelListener uses.
 */
package app.ui.listeners;

import android.view.View;

/**
 * Cancel subscription button listener
 */
public class CancelClickListener implements View.OnClickListener
{
	public final SubscribeDialogListener callback;

	public CancelClickListener(final SubscribeDialogListener callback)
	{
		this.callback = callback;
	}

	@Override
	public void onClick(final View view)
	{
		callback.onCancelled();
	}
}

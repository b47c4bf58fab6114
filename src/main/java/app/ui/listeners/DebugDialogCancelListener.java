/*
 * Button listener that cancels the dialog it belongs to; the activity passed to its constructor is
 * not kept.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import com.velledex.cacheengine.app.misc.DebugActivity;

public class DebugDialogCancelListener implements DialogInterface.OnClickListener
{
	public DebugDialogCancelListener(DebugActivity activity)
	{
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.cancel();
	}
}

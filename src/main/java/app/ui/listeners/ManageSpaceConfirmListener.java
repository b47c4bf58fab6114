/*
 * Dialog button listener that starts a ClearDataTask, an inner class of ManageSpaceActivity, when
 * the user confirms. Each click creates a new task instance.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import com.velledex.cacheengine.app.misc.ManageSpaceActivity;

public class ManageSpaceConfirmListener implements DialogInterface.OnClickListener
{
	public final ManageSpaceActivity activity;
	
	public ManageSpaceConfirmListener(final ManageSpaceActivity activity)
	{
		this.activity = activity;
	}
	
    @Override 
    public void onClick(final DialogInterface dialog, final int id) 
    { 
		(activity.new ClearDataTask(activity)).execute(); 
    } 
}

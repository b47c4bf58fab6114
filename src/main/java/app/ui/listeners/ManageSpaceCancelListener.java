/*
 * Dialog button listener for the manage-space screen that finishes the activity when the user
 * declines, without clearing anything.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import com.velledex.cacheengine.app.misc.ManageSpaceActivity;

public class ManageSpaceCancelListener implements DialogInterface.OnClickListener
{
	public final ManageSpaceActivity activity;
	
	public ManageSpaceCancelListener(final ManageSpaceActivity activity)
	{
		this.activity = activity;
	}
	
    @Override 
    public void onClick(final DialogInterface dialog, final int id) 
    { 
		 activity.finish(); 
    } 
}

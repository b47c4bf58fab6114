/*
 * Hands a background task's list result to the UI thread as protection-level choices, or drops it
 * when the fragment has no activity.
 */
package app.settings.feature2;

import android.app.Activity;

import app.prefs.ResultCallback;

import java.util.List;

public class ListEntriesCallback implements ResultCallback {
	public final SafeWebSettingsFragment owner;

	public ListEntriesCallback(SafeWebSettingsFragment owner){
		this.owner = owner;
	}

	@Override
	public void callback(Object result) {
		final List entries = (List) result;

		final Activity a = owner.getActivity();
		if(a != null){
			a.runOnUiThread(new ListEntriesUpdater(this, entries));
		}
	}
}

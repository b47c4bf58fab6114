/*
 * UI-thread task that sets one list as both the entries and the values of the protection-level
 * preference; elements must be Strings for toArray.
 */
package app.settings.feature2;

import java.util.List;

public class ListEntriesUpdater implements Runnable{
	public final ListEntriesCallback owner;
	public final List entries;

	public ListEntriesUpdater(ListEntriesCallback owner, List entries){
		this.owner = owner;
		this.entries = entries;
	}
	@Override
	public void run() {
		owner.owner.protectionLevelPref.setEntries((CharSequence[]) entries.toArray(new String[]{}));
		owner.owner.protectionLevelPref.setEntryValues((CharSequence[]) entries.toArray(new String[]{}));
	}
}

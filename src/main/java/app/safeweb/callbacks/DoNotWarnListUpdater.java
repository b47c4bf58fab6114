package app.safeweb.callbacks;

import java.util.List;

/**
 * Runnable that replaces both entry arrays of the protection-level preference with the given list.
 */
public class DoNotWarnListUpdater implements Runnable {
    public final DoNotWarnCallback owner;
    public final List licenses;

    public DoNotWarnListUpdater(DoNotWarnCallback owner, List licenses) {
        this.owner = owner;
        this.licenses = licenses;
    }

    @Override
    public void run() {
        // Each call builds a new array, so entries and values never share one instance; a non-String element
        // fails with ArrayStoreException.
        owner.owner.protectionLevelPref.setEntries((CharSequence[])this.licenses.toArray(new String[0]));
        owner.owner.protectionLevelPref.setEntryValues((CharSequence[])this.licenses.toArray(new String[0]));
    }
}

/*
 * Runnable that writes a blocked-items count into the activity's itemsBlocked text view. It is
 * meant to be posted wherever view updates are allowed.
 */
package app.safeweb.callbacks;

import com.velledex.cacheengine.app.safeweb.SimpleSafeWebActivity;

public class ItemsBlockedUpdater implements Runnable {
    public final SimpleSafeWebActivity owner;
    public final Integer itemsBlockedCount;

    public ItemsBlockedUpdater(SimpleSafeWebActivity owner, Integer itemsBlockedCount) {
        this.owner = owner;
        this.itemsBlockedCount = itemsBlockedCount;
    }

    @Override
    public void run() {
        // The Integer goes through String.valueOf(Object), so a null count shows the text "null"
        // instead of throwing.
        owner.itemsBlocked.setText(String.valueOf(this.itemsBlockedCount));
    }
}

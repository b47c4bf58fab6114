/*
 * Decodes an int bit mask of request cache flags into booleans. Bit 1 forces a reload when there
 * is no expiration, 4 means no-store, 8 no-transform and 0x10 forward/back navigation.
 */
package app.cache;

public class CacheControlFlags {
	public final boolean forceReloadIfNoExpiration;
	public final boolean noStore;
	public final boolean noTransform;
	public final boolean forwardBack;

	public CacheControlFlags (int flags) {
		
		forceReloadIfNoExpiration = (flags & 1) == 1;

		int checkValues = flags & 2;

		noStore = (flags & 4) == 4;

		noTransform = (flags  & 8) == 8;

		forwardBack = (flags  & 0x10) == 0x10;


	}
    public boolean isNoStore() {
        return noStore;
    }

}

package app.prefs;

/**
 * Holds a label, an optional flag and a count.
 *
 */

public class FlaggedValue {

	public final String label;

	public final Boolean flag;

	public final int count;

	/**
	 * The flag may be null, so it can express a third state besides true and false.
	 */
	public FlaggedValue(final String label, final Boolean flag, final int count) {
		this.label = label;
		this.flag = flag;
		this.count = count;
	}
}

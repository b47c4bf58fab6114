package app.prefs;

/**
 * Provider created by a {@link Factory2}.
 * <p>
 *
 */

public interface Provider2 {

	/**
	 * Creates providers.
	 *
	 *
	 */
	public interface Factory2 {

		/**
		 * Create a provider
		 *
		 * @return the provider
		 */
		Provider2 create();

	}
}

package app.prefs;

/**
 * Provider created by a {@link Factory2}.
 * <p>
 *
 */

public interface Provider2 {

	/**
	 * Prepares signing with the given key and algorithm.
	 */
	void init(byte[] key, String algorithm) throws java.security.NoSuchAlgorithmException, java.security.InvalidKeyException;

	/**
	 * Signs the data with the key given to init.
	 */
	byte[] sign(byte[] data);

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

package app.prefs;

import app.cache.error.WrappedException;

/**
 * This enum contains all the features available.
 */
public enum FeatureType {

	/**
	 * This section is for the feature secure wifi.
	 */
	SECUREWIFI("securewifi"),

	/**
	 * This section is for the feature optimize.
	 */
	OPTIMIZE("optimize"),

	/**
	 * This section is for the feature safeweb.
	 */
	SAFEWEB("safeweb"),

	/**
	 * This section is for the feature bonding.
	 */
	BONDING("bonding"),

	/**
	 * This section is for the feature home.
	 */
	HOME("home");

	public String label;

	FeatureType(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return this.label;
	}

	/**
	 * This gets the feature depending on the name passed in.
	 *
	 * @param name is the feature being searched for.
	 * @return the feature depending on the input.
	 * @throws WrappedException in case the feature is not found.
	 */
	public static FeatureType fromName(String name) throws WrappedException {
		for (FeatureType opType : FeatureType.values()) {
			if (name.equalsIgnoreCase(opType.toString())) {
				return opType;
			}
		}
		throw new WrappedException("Can't find feature " + name);
	}
}

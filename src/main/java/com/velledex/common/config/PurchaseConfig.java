package com.velledex.common.config;

/**
 * Both timeouts are in milliseconds and default to 60000, which is one minute. They are not
 * checked, so zero or negative values are accepted.
 */
public class PurchaseConfig implements MoboConfigBase {
	private long loadLicenseTimeoutMS = 60000L;
	private long purchaseTimeoutMS = 60000L;

	/**
	 * @return the loadLicenseTimeoutMS
	 */
	public long getLoadLicenseTimeoutMS() {
		return loadLicenseTimeoutMS;
	}

	/**
	 * @return the purchaseTimeoutMS
	 */
	public long getPurchaseTimeoutMS() {
		return purchaseTimeoutMS;
	}

	/**
	 * @param loadLicenseTimeoutMS
	 *            the loadLicenseTimeoutMS to set
	 */
	public void setLoadLicenseTimeoutMS(long loadLicenseTimeoutMS) {
		this.loadLicenseTimeoutMS = loadLicenseTimeoutMS;
	}

	/**
	 * @param purchaseTimeoutMS
	 *            the purchaseTimeoutMS to set
	 */
	public void setPurchaseTimeoutMS(long purchaseTimeoutMS) {
		this.purchaseTimeoutMS = purchaseTimeoutMS;
	}

	@Override
	public void validate() throws IllegalArgumentException {
	}
}

package com.velledex.common.config;

/**
 * This configuration provides boundary/exception cases whereby customer can 
 * specify which ContentTypes or Domains to exclude on throttling
 *
 */
public class BandwidthManagedExcludedConfig extends BandwidthManagedConfigBase
{

	/**
	 * The defaults exclude HLS playlist content types from throttling; setting contentTypes from
	 * configuration replaces this list completely.
	 */
	public BandwidthManagedExcludedConfig() {
		super();
		this.contentTypes = new String[] {
				"application/x-mpegurl",
				"vnd.apple.mpegurl"
		};
	}
}

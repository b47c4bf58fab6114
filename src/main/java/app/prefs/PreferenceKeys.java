/*
 * String constants naming preference keys, with the deprecated names grouped at the end.
 */
package app.prefs;

/**
 * Preference keys.
 */
public interface PreferenceKeys {
	String ENABLED_KEY = "enabled";
	String DUP_RESPONSE_DETECT_KEY =
		"dup_response_detect";
	String DEBUG_MODE_KEY = "debug_mode";
	String WIFI_LOADBAL_PERCENT_KEY =
		"wifi_loadbal_percent";
	String SAFE_DNS_LEVEL_KEY = "safe_dns_level";

	// Deprecated
	@Deprecated String SHOW_PER_SITE_KEY = "show_per_site";
	@Deprecated String STATS_BY_APP_KEY = "statsByApp";
	@Deprecated String ENABLE_CHROME_DCP_CACHING_KEY = "enableChromeDCPCaching";
	@Deprecated String OPTIMIZATION_LEVEL_KEY = "optimization_level";
	@Deprecated String THROTTLING_MAX_KBPS_OVERRIDE_KEY =
		"throttling_max_kbps_override";
	@Deprecated String WIFI_PRIVACY_KEY = "wifi_privacy";
	@Deprecated String SERVER_REGION_KEY = "server_region";
	/**
	 * Same string as SAFE_DNS_LEVEL_KEY, so reading either constant reaches the same stored entry.
	 */
	@Deprecated String SAFE_DNS_LEVEL_LEGACY_KEY = "safe_dns_level";
	@Deprecated String USE_SAFE_DNS_KEY = "use_safe_dns";
}

package app.prefs;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Keys for entries found in Preferences.  Any parts of code that wants to read
 * or write a given preference should do so through this enum.
 */
public enum PrefKey {
	/* PREFERENCE AND SETTINGS */

	SAVE_TO_SDCARD("savetosd"),
	MMC_AGENT_GUID("mmc_agent_guid"),
	MMC_OWNER_GUID("mmc_owner_guid"),
	ALLOW_DISABLE("allowDisable"),
	ENABLE_ON_REBOOT("enable_on_reboot"),
	LOG_LEVEL("log_level"),
	ENABLED("enabled"),
	PROXY_USE_GLOBALPROXY("useGlobalProxy"),
	/**
	 * The stored string "state" is very generic. Any new key must not reuse it, or the lookup map
	 * would keep only one of the two constants.
	 */
	PROXY_STATE("state"),
	CACHE_CLEAR_FLAG("pref_clear_cache"),
	CACHE_PERCENT("pref_cache_percent"),
	DEVELOPER_MODE("pref_unlock_dev"),
	WHITELIST_ALTERNATE("alternateWhitelist"),
	WHITELIST_CHECKBOX("pref_whitelist_checkbox"),
	WHITELIST_SHOWN("pref_whitelist_shown"),
	EULA_NAVIGATED("navigated"),
	EULA_NOTIFICATION_SHOWN("eula_notification_shown"),
	EULA_STATE("eula_state"),
	EULA_SHOWN_TIME("eula_shown_time"),
	//Deprecated Keys
	@Deprecated DEPRECATED_BYAPP("byApp"),
	@Deprecated DEPRECATED_USE_CHROME_DCP_FORWARDING("useChromeDCPForwarding"),
	@Deprecated DEPRECATED_USE_CHROME_DCP_FORWARDING_CELLULAR_ONLY("useChromeDCPForwardingCellularOnly"),
	// end deprecated keys
	CHROME_DCP_CACHING_ENABLE("enableChromeDCPCaching"),
	GUI_NOTIFICATION_ICON_SHOW("show_notification_bar"),
	GUI_PER_SITE_SHOWING("show_per_site"),
	MMC_CLIENT_DISABLED("mmc_client_disabled"),
	SECURITY_DIALOG_SHOWN("security_dialog_shown"),
	ODB_REMOVED("odb_removed"),
	STATS_MMC_APPROVED_DETAILED_STATS("mmc_approved_detailed_stats"),
	STATS_BY_APP("statsByApp"),
	STATS_POST_USAGE("send_usage_data"),
	STATS_MONTHLY_STATS_UPDATE("monthly_stats_update"),
	STATS_ENABLED("stats_enabled"),
	STATUSCHECK_TIME("pref_statuscheck_time"),
	SOFTWAREUPDATECHECK_TIME("pref_softwareupdatecheck_time"),
	CLIENTENABLEDCHECK_TIME("pref_clientenabledcheck_time"),
	AUTOUPDATE_ENABLED("pref_autoupdate_enabled"),
	LAST_SEEN_ENABLED_STATE("pref_last_seen_enabled_state"),
	APP_VERSION("app_version"),
	/**
	 * Separate from APP_VERSION, so the current version and the last seen version can be compared
	 * against each other.
	 */
	PREVIOUS_APP_VERSION("previous_app_version"), // stores the app version last seen
	DCP_POLLING_ENABLED("dcp_polling"),
	DCP_SERVER_REGION("server_region"),
	DCP_SERVER_REGION_DEV("server_region_dev"),
	DCP_MAX_SERVER_QUOTA("max_server_quota"),
	SERVER_QUOTA_EXPIRATION_DATE("server_quota_expiration_date"),
	/**
	 * Short key strings such as "aoid", "ssid" and "bssid" are stored exactly as written here.
	 * fromKey() needs an exact match to find them.
	 */
	AOID("aoid"),
	ISPREPAID("is_prepaid"),
	PR_EMAIL("pr_email"),
	CCPA_EMAIL("ccpa_email"), // do not sell info form field
	PROBLEMREPORTCHECK_TIME("pref_problemreportcheck_time"),


	// THROTTLING
	THROTTLING_WIFI_VIDEO("wifi_video_throttling"),
	/**
	 * Still present, so the "maxkbps" string continues to resolve through fromKey().
	 * THROTTLING_MAX_KBPS_OVERRIDE and CLEAR_MAX_KBPS use separate strings.
	 */
	@Deprecated THROTTLING_MAX_KBPS("maxkbps"), 
	UNEXPECTED_INITIALIZATION_TIMES("pref_unexpected_initialization_times"),

	// DISABLED
	DISABLED_EXCESSIVE_RESTARTS("pref_disabled_excessive_restarts"),
	LAST_SHUTDOWN_TIMESTAMP("pref_last_shutdown_timestamp"),
	NOT_RUNNING_SINCE_TIMESTAMP("pref_not_running_since_timestamp"),
	LAST_RESTART_TIMESTAMP("pref_last_restart_timestamp"),

	// STATE
	DEBUG_MODE("debug_mode"),
	LICENSE_ACTIVE("pref_license_active"),
	PRODUCT_UPDATE_TIME("pref_product_update_time"),
	LICENSE_UPDATE_TIME("pref_license_update_time"),
	TETHERING_DISALLOWED("pref_disallowed_tethering"),
	PURCHASE_TO_MMC_STATE_KNOWN("pref_purchase_to_mmc_state_known"),

	NETWORK_OPERATOR("network_operator"),
	PAUSE_APP("pausingApp"),
	DUPLICATE_RESPONSE("dup_response_detect"),

	// Optimizations
	OPTIMIZATION_LEVEL("optimization_level"),
	OPTIMIZATION_ROAMING_ONLY("optimization_roaming_only"),

	// Secure Wi-Fi
	WIFI_PRIVACY("wifi_privacy"),
	AUTO_SECURE_WIFIS("auto_secure_wifis"),
	AUTO_SECURE_MODE("auto_secure_mode"),
	STASHED_ACTIVATION_GROUP("activation_group"),

	// DNS methods
	DNS_SAFE_DNS_LEVEL("safe_dns_level"),
	DNS_USE_SAFE_DNS("use_safe_dns"),
	DNS_EXPLICIT("explicit_dns"),
	DNS_METHOD("dns_method"),
	DNS_PRIMARY_DNS_IP("primary_dns_ip"),
	DNS_SECONDARY_DNS_IP("secondary_dns_ip"),
	// For qualifying how "custom" DNS so it can be generally identified
	DNS_CUSTOM_TYPE("dns_custom_method_type"),
	DNS_PRIMARY_DNS_IP6("primary_dns_ip6"),
	DNS_SECONDARY_DNS_IP6("secondary_dns_ip6"),
	DNS_PAUSE4DOT("dns_pause4dot"),

	// Other VPN running
	HASVPN("hasVpn"),
	VPN_REVOKED("vpn_revoked"),
	SDK_OTHER_VPN_RUNNING("sdk_other_vpn_running"),

	// state of wifi related flows
	SECURE_WIFI_DOWN_ACTIVITY_SHOWN("secure_wifi_down_activity_shown"),
	ACTIVATE_SECURE_WIFI_PURCHASING("activate_secure_wifi_purchasing"),


	// Blacklist
	USER_BLOCKED_DOMAINS("user_blocked_domains"),
	BLACKLIST_ENABLED("blacklist_enabled"),
	BLACKLIST_LEVEL("blacklist_protection_level"),

	// WIFI Networks that have been secured
	WIFI_NETWORKS_TO_SECURE("networks_to_secure"),
	/**
	 * A separate string from "pref_cache_percent" (CACHE_PERCENT). The two values are stored
	 * independently and neither key reads the other's data.
	 */
	CACHE_PERCENTAGE_NEW("pref_cache_percent_new"),

	//this preference is a marker to show we need to transfer the Setting
	//of recommended domain protection to blacklist levels on app upgrade  
	UPGRADE_TO_BLACKLIST("upgrade_to_blacklist"),
	// indicate what Data Savings level the primary UI is toggled on
	DATA_SAVINGS_LEVEL_UI("data_savings_level_ui"),
	/**
	 * The stored string names differ from the constant names for several keys, for example
	 * SHOW_PREFS maps to "show_preferences". Look keys up by their string, not by the constant
	 * name.
	 */
	CLEAR_BLOCKED_SITES("clear_blocked_sites"),
	COPY_APPDATA("copy_appdata"),
	SHOW_PREFS("show_preferences"),

	/**
	 * This key string is only the prefix "pref_", which many other keys also start with. It is a
	 * complete key in its own right and has no pattern meaning for the lookup map.
	 */
	@Deprecated BOKU_KEY("pref_"),

	LICENSES_SERVER_REACHABLE("pref_licenses_server_reachable"),
	LAST_REACHED_LICENSES_SERVER("pref_last_reached_licenses_server"),
	ALLOW_WIFI_COMPRESSION("pref_allow_wifi_compression"),
	DISPLAY_USER_ACTIVITY("pref_display_user_activity"),
	THROW_RUNTIME_EXCEPTION("pref_throw_runtime_exception"),
	DATA_WHITELIST_CONFIG_HASH("data_config_whitelist_hash"),
	CLEAR_MAX_KBPS("pref_clear_maxkbps"),
	TRACE_DUMP("trace_dump"),
	ENABLED_BANDWIDTH_MANAGEMENT_CONFIGS("enabled_bandwidth_management_configs"),
	THROTTLING_MAX_KBPS_OVERRIDE("throttling_max_kbps_override"),
	// Keep track on whether the user has been prompted by the OS to give us access to read phone state
	READ_PHONE_STATE_PROMPTED("read_phone_state_prompted"),
	// Keep track on whether the user has been prompted by the OS to give us access to coarse location
	ACCESS_COARSE_LOCATION_PROMPTED("access_coarse_location_prompted"),
	// Keep track on whether the user has been prompted by the OS to give us access to fine location
	ACCESS_FINE_LOCATION_PROMPTED("access_fine_location_prompted"),
	/**
	 * Deprecated, but unlike RESUBSCRIBE_TIME and LICENSES_TO_RESUBSCRIBE it still carries the
	 * "pref_" prefix. Its string is distinct from theirs, so all three can coexist without
	 * colliding.
	 */
	@Deprecated() RESUBSCRIBE("pref_resubscribe"),

	FCM_TOKEN("fcm_token"),
	SSID("ssid"), // The ssid for the current connection

	// stashed timestamp indicator per single ssid or group subscription
	LAST_SECURE_WIFI_SINGLE_EXPIRATION_CHECKED("pref_last_secure_wifi_single_expiration_checked"),
	LAST_SECURE_WIFI_SUB_EXPIRATION_CHECKED("pref_last_secure_wifi_sub_expiration_checked"),

	// Load Balancing/Wifi RSSI Settings
	WIFI_LOADBAL_ENABLED("wifi_loadbal_enabled"),
	WIFI_LOADBAL_PERCENT("wifi_loadbal_percent"),
	WIFI_LOADBAL_WIFITHRESHOLD("wifi_loadbal_wifi_threshold"),
	WIFI_LOADBAL_ROAMING("wifi_loadbal_roaming"),
	WIFI_RSSI_AUTOSWITCH("wifi_rssi_autoswitch"),
	BOND_SWITCH_RESETHANDLERS("bond_switch_resethandlers"),

	// Double Tapping
	DOUBLE_TAP("double_tap"),
	DOUBLE_TAP_MINRSSI("doubletap_minrssi"),
	DOUBLE_TAP_GOOD_WIFI_CONNECTIONS_THRESHOLD("doubletap_good_wifi_connections_threshold"),
	DOUBLE_TAP_GOOD_WIFI_READS_THRESHOLD("doubletap_good_wifi_reads_threshold"),

	// Registered Listeners for Various Events that should trigger a deferred Notification
	EVENT_NOTIFICATION_LISTENERS("event_notification_listeners"),
	BLOCKED_TRAFFIC_PENDING_NOTIFICATIONS("blocked_traffic_pending_notifications"),
	PAUSED_DISALLOWED_SIM("paused_disallowed_sim"),
	PERM_PROMPTED("permission_prompted"),
	VPN_USER_CANCELLED("vpn_user_cancelled"),

	UPDATE_NOTIFICATION_DISMISS_TIMES("update_notification_shown_times"),
	LAST_UPDATE_NOTIFICATION_SHOWN_TIME("last_update_notification_shown_time"),
	UPDATE_NOTIFICATION_INTERVAL_TIME_MILLIS("update_notification_interval_time_millis"),
	LATEST_VERSION_AVAILABLE("latest_version_available"),
	/**
	 * Deprecated, while FREE_PERIOD_DIALOG_SHOWN and FREE_PERIOD_EXPIRATION below stay active.
	 * Their strings differ, so the three keys do not collide.
	 */
	@Deprecated FREE_PERIOD("free_period"),

	MMC_ADDRESS("mmc_value"),
	DOWNLOAD_URL("download_url"),
	ADMIN_URL("admin_url"),
	PROBLEM_REPORT_SSL("problem_report_ssl"),
	/* service plan data */
	BILLING_METHOD("billing_method"),
	FORWARD_ALL_CELLULAR_TRAFFIC("forward_all_cellular_traffic"),
	RESTRICT_NETWORK_ENABLED("restrict_network_enabled"),
	FREE_PERIOD_DIALOG_SHOWN("free_period_dialog_shown"),
	FREE_PERIOD_EXPIRATION("free_period_expiration"),
	PROTECT_SECURE_WIFIS("protect_secure_wifis"),
	AUTO_WHITELIST_SECURE_WIFIS("auto_whitelist_secure_wifis"),
	SWF_TEMPORARILY_DISABLED_FOR_SSID("swf_temporarily_disabled_for_ssid"),

	UNEXPECTED_SHUTDOWN_REASON("unexpected_shutdown_reason"),

	// Key used for storing license keys that must be resubscribed with MMC
	LICENSES_TO_RESUBSCRIBE("licenses_to_resubscribe"),

	// Last time resubscribe was attempted
	RESUBSCRIBE_TIME("resubscribe_time"),

	// Last time network was unavailable during registration attempt
	RESUBSCRIBE_COMM_ERROR("resubscribe_comm_error"),

	// Whether whole App disk cache is enabled
	WIFI_CACHING("wifi_caching"),

	BACKGROUND_EXECUTION_LIMITS_DETECTED("background_execution_limits_detected"),

	BACKGROUND_EXECUTION_LIMITS_MMC_REPORTED("background_execution_limits_mmc_reported"),

	// Interval between requests to MMC for any retrievals (eula, whitelist, etc.)
	MMC_REQUEST_INTERVAL("mmc_request_interval"),

	// Whether the interval has been overridden by a preference (in that case this will be true)
	MMC_REQUEST_INTERVAL_OVERRIDDEN("mmc_request_interval_overridden"),

	// The hours at which mmc fetch will occur, an optional list allowed to keep clients in sync
	MMC_REQUEST_INTERVAL_STRING("mmc_request_interval_string"),

	// Never ask the user for the read phone state permission
	NEVER_ASK_READ_PHONE_STATE_PERMISSION("never_ask_read_phone_state_permission"),

	// The partner key scheme, if there is one
	PARTNER("partner"),

	// a comma separated list of the license keys that were initialized from the billing provider. 
	BILLING_PROVIDER_INITIALIZED_LICENSES("billing_provider_initialized_licenses"),

	// hidden preference to enable crash debug UI
	CRASH_DEBUG("crash_debug"),

	// secure messaging framework
	SMF_ISACTIVEUSER_TIMESTAMP("smf_isactiveuser_timestamp"),
	SMF_ISACTIVEUSER("smf_isactiveuser"),

	// the interval of the software update manager
	SOFTWAREUPDATEMGR_INTERVAL("softwareupdatemgr_interval"),

	// whether this is a mitm detected situation, used to determine if we should include extra info in a problem report
	MITM_DETECTION("mitm_detection"),

	// debug thing to simulate a mitm detection
	MITM_SIMULATE("mitm_simulate"),

	// This represents the most recent and/or earliest signature date
	// for a patron of a service plan
	SERVICE_PLAN_VERIFY_DATE("service_plan_verify_date"),

	// the last type of network connected to
	LAST_NETWORK_TYPE("last_network_type"),

	// the name of an embedded file to be used as the service plan data for reboots where a call to MMController will not be made
	EMBEDDED_YML_FILENAME("embedded_yml_filename"),

	// last seen BSSID that can be logged to server
	BSSID("bssid"),

	// last seen Network access point ID that can be logged to server
	NETWORK_ACCESS_POINT_ID("network_access_point_id"),

	// True if a user has has a READ_PHONE_STATE permission prompt
	USER_HAS_BEEN_PROMPTED_FOR_READ_PHONE_STATE_PERM("user_has_been_prompted_for_read_phone_state_perm"),

	// if a mobileclient is to be trace those packets and persist them in a local file
	TRACE_PACKETS("trace_packets"),

	// marks users whose service plans are to be recalculated by a forced update
	UPGRADE_SERVICE_PLAN_FIX("upgrade_service_plan_fix"),

	// Whether the bandwidth overlay should be displayed in the GUI
	SHOW_BANDWIDTH_OVERLAY("show_bandwidth_overlay"),

	// Whether we cleaned service plans after an accidental 'all whitlisted plan' upgrade
	CLEANED_SERVICE_PLANS("cleaned_service_plans"),

	// SOC = Service Optimization Configuration
	SOC_VERIFY_DATE("boost_soc_verify_date"),

	SOC_FALLBACK_USED("boost_soc_fallback_used"),

	/**
	 * The key string ends in "start_date" even though the constant is named END_DATE. Whatever is
	 * already stored lives under this string, so it must be kept as it is.
	 */
	SOC_COMPLIMENTARY_END_DATE("boost_soc_complimentary_start_date"),
	// An NAI is required by the AGENT AUTH flow.
	AGENT_NAI("agent_nai"),

	PLACE_SHIFTING("place_shifting"),

	// Flag that indicates if the activation email for an activation event has been sent
	ACTIVATION_EMAIL_SENT("activation_email"),

	// Auth data used internally to generate task completion messages
	AGENT_UTIL_TASK_RESULT_QUEUE("agent_util_task_result_queue"),

	// Flag that indicates a user has opted to ignore Wifi state while setting up the
	// Agent.
	SETUP_WIFI_STATE_IGNORED("setup_wifi_state_ignored"),

	// Flag that indicates a user has opted to waiting for registration while setting up the
	// Agent.
	MMC_WAITING_FOR_REGISTRATION("mmc_waiting_for_registration"),

	// An string representation of the unavailable SOC GUIDs, if any.
	UNAVAILABLE_SOCS("unavailable_socs"),

	// Flag that indicates that the reduced billing provider check task has been queued.
	REDUCED_BILLING_PROVIDER_CHECK("reduced_billing_provider_check"),

	// Flag that indicates if a user has elected to start a free trial, in which
	// case onboarding is suppressed, and the account is not prompted to be restored
	HAS_USED_FREE_TRIAL("has_used_free_trial"),

	// Flag that indicates if the agent is allowed to snoop on available networks.
	MANAGE_NETWORKS_ALLOWED("manage_networks_allowed"),

	UI_SHOW_SAVERS("ui_show_savers"),

	// Flag that indicates if the agent should notify users when connected to open wifi
	NOTIFY_OPEN_WIFI("notify_open_wifi"),

	// Stores the SSID that was most recently connected as an open wifi network; in this
	// way we can detect wifi changes that occur while the app is not running and inform
	// user if the wifi is open on next start
	BOOST_OPEN_WIFI_SSID("boost_open_wifi_ssid"),

	// stashes time ms the open wifi notification was given, used for snoozing
	BOOST_OPEN_WIFI_NOTIFICATION_TIME("boost_open_wifi_notification_time"),

	// Used to store the ssid of protected wifis
	LAST_PROTECTED_WIFI_SSID("last_protected_wifi_ssid"),

	LAST_PROTECTED_WIFI_TIME("last_protected_wifi_time"),

	/**
	 * A new constant needs its own unique key string. Without that, the static lookup map would
	 * keep only whichever duplicate was declared last.
	 */
	AUTO_EXCLUDED_APPS("auto_excluded_apps"),

	// Ssid based auto-secure settings
	SSID_AUTO_SECURE_WHITELIST("ssid_auto_secure_list"),
	SSID_AUTO_SECURE_BLACKLIST("ssid_auto_secure_blacklist"),

	// True if user enables Optimize in the onBoarding flow
	OPTIMIZE_OPTED_IN("optimize_opted_in"),

	// The result of last problem report sendout
	LAST_PR_RESULT("pr_send_result"),

	// Set and used by unattended installation
	DEVICE_GUID("device_guid"),

	// Set and used by unattended installation
	DEVICE_NAME("device_name"),

	// Set during unattended installation
	WIFI_BONDING_POLICY("wifi_bonding_policy"),

	LOAD_BALANCE_THROTTLED_REQUESTS("load_balance_throttled_requests"),

	// Debug thing to disable MMC event post reporting
	DISABLE_MMC_REPORTING("disable_mmc_reporting"),

	// Debug thing to verify validation failures
	SIMULATE_VALIDATION_ERROR("simulate_validation_error"),

	// persistence across reboots for GUIDs generated on devices without IMEI or DA_ID available
	DEVICE_GUID_TYPE("device_guid_type"),

	// simulate an error when retrying a provider subcription
	SIMULATE_PROVIDER_SUBSCRIPTION_RETRY("simulate_provider_subscription_retry"),

	// last time network changed
	LAST_NETWORK_CHANGE_TIME("last_network_change_time"),

	// last time restore licenses was attempted, use this to throttle attempts
	LAST_LICENSE_RESTORE_ATTEMPT_TIME("last_license_restore_attempt_time"),

	// Interval between billing provider queries
	BP_QUERY_INTERVAL("bp_query_interval"),

	// Whether the interval has been overridden by a preference (in that case this will be true)
	BP_QUERY_INTERVAL_OVERRIDDEN("bp_query_interval_overridden"),

	// String form of the billing provider query interval
	BP_QUERY_INTERVAL_STRING("bp_query_interval_string"),

	// time to allow for subscription between expired and no service plan
	BILLING_SUB_GRACE_PERIOD_MS("billing_sub_grace_period_ms"),

	// time to allow for subscription between expired and no service plan
	BILLING_SUB_GRACE_PERIOD_MS_STRING("billing_sub_grace_period_ms_string"),

	// simulate a state where too many unexpected inits have occurred
	SIMULATE_TOO_MANY_UNEXPECTEDINITS("pref_simulate_too_many_unexpectedinits"),

	ITUNES_SUB_GRACE_PERIOD_MS("itunes_sub_grace_period_ms"),

	GRACE_PERIOD_OVERRIDDEN("grace_period_overridden"),

	// a pref to indicate that the stores are initialized (it only needs to be set once)
	SERVICE_MANAGER_STATE_INITIALIZED("svc_mgr_state_initialized"),

	// if this is enabled/set to true, simulate the user having an active service plan
	BILLING_SIMULATE_SOC("billing_simulate_soc"),

	// whether the user has said no to coarse location permission
	COARSE_LOCATION_PERMISSION_DENIED("coarse_location_permission_denied"),

	// whether the user has said no to fine location permission
	FINE_LOCATION_PERMISSION_DENIED("fine_location_permission_denied"),

	// the last timestamp the user was prompted to license the agent
	LAST_UNLICENSED_PROMPT_MILLS("last_unlicensed_prompt_mills"),

	// whether to simulate prompting the user to license the agent (test unlicensed prompt)
	UNLICENSED_PROMPT_TEST("unlicensed_prompt_test"),

	// last time the app was prompted for location
	LAST_LOCATION_PERMISSION_PROMPT_MILLS("last_location_permission_prompt_mills"),

	// hidden setting to force a license update
	FORCE_UPDATE_LICENSE("force_update_license"),

	// the last traffic redirecting state
	NETWORK_TRAFFIC_REDIRECTING_STATE("network_traffic_redirecting_state"),

	// whether wifi privacy is on
	IS_WIFI_PRIVACY_ON("is_wifi_privacy_on"),

	// ForceGetMMCMessages will be removed after one get MMC messages call happens
	FORCE_GET_MMC_MESSAGES("force_get_mmc_messages"),

	// List of protocol type to disable port blocking ("ftp" or "smtp")
	DISABLE_PORT_BLOCKING("disable_port_blocking"),

	// Unique Scheduled Survey Reminders Notification ID.
	SCHEDULED_SURVEY_REMINDERS_NOTIFICATION_ID("scheduled_survey_reminders_notification_id"),

	// Unique Scheduled Survey Reminders ID.
	SCHEDULED_SURVEY_REMINDERS_ID("scheduled_survey_reminders_id"),

	// Once a user completes or dismisses the survey, we don't show any future reminders
	SURVEY_COMPLETED("survey_completed"),

	// use stagger when scheduling survey reminders
	OVERRIDE_SURVEY_REMINDER_SCHEDULES("override_survey_reminder_schedules"),

	// set underlying network
	SET_UNDERLYING_NETWORK("set_underlying_network"),

	// secure feature override
	FEATURE_OVERRIDE_SECURE("feature_override_secure"),

	// optimize feature override
	FEATURE_OVERRIDE_OPTIMIZE("feature_override_optimize"),

	// bond feature override
	FEATURE_OVERRIDE_BOND("feature_override_bond"),

	// block feature override
	FEATURE_OVERRIDE_BLOCK("feature_override_block"),

	// post start setup wizard steps that have been completed
	SETUP_WIZARD_STEPS_COMPLETED("setup_wizard_prefrences_completed"),

	// indicate the setup wizard has successfully shown the main UI
	SETUP_WIZARD_SHOWN("setup_wizard_shown"),

	// indicates that the main UI has been shown while a license
	// was present.
	MAIN_UI_SHOWN_WITH_LICENSE("main_ui_shown_with_license"),

	// active license source
	ACTIVE_LICENSE_SOURCE("active_license_source"),

	// did we activate the license in-app? used to determine if onboarding
	// should be shown in agent
	IN_APP_LICENSE_ACTIVATION("in_app_license_activation"),

	// when we setup the scheduler
	SURVEY_REMINDER_SCHEDULER_SETUP_DATE("survey_reminder_scheduler_setup_date"),

	// user's full name, this saves us from having to fetch it from our server
	USERS_FULL_NAME("users_full_name"),

	// users email, this saves us from having to fetch it from our server
	USERS_EMAIL("users_email"),

	// activation link being used to activate
	ACTIVATION_INPUT("activation_link"),

	// if user is prompted at startup that they are missing a license
	ACTIVATION_REQUIRED("activation_required"),

	// whether to include the problem report component in the
	// setup wizard
	SETUP_WIZARD_NEEDS_PROBLEM_REPORT("setup_wizard_needs_problem_report"),

	// vpn mtu
	VPN_MTU("vpn_mtu"),

	// connpoller alarm interval
	CONNPOLLER_ALARM_INTERVAL("connpoller_alarm_interval"),

	// set to an arraylist of licence keys that should 
	// not be uninitialized
	CANCELLED_LICENSES("cancelled_licenses"),

	// simulate an unsubscribe
	SIMULATE_UNSUBSCRIBE("simulate_unsubscribe"),

	// simulates a DNS blocking response for the user trying to view a link
	SIMULATE_DNS_BLOCKING("simulate_dns_blocking"),

	// simulates a DoH SSL handshake exception
	SIMULATE_DOH_SSL_HANDSHAKE_EXCEPTION("simulate_doh_ssl_handshake_exception"),

	// simulaties a case so that wifi dns connection via diag fails and we need to do
	// a liveness check 
	SIMULATE_UNRESPONSIVE_WIFI_DNS("simulate_unresponsive_wifi_dns"),

	// comma delimited string of ssids that should be ignored from auto network restricting
	SSID_IGNORE_SET("ssid_ignore_set"),

	// keep track of the current wifi ssid connection
	LAST_CONNECTED_WIFI_SSID("last_connected_ssid"),

	// keep track of the last time that a wifi network was connected.
	LAST_CONNECTED_WIFI_TIME("last_connected_wifi_time"),

	// subscription period of a mmc license key
	SUBSCRIPTION_PERIOD_MINUTES("subscription_period"),

	// String form of the subscription period
	SUBSCRIPTION_PERIOD_MINUTES_STRING("subscription_period_string"),

	// a count -- the number of times that the old ui has been shown to the user in this agent install
	SHOW_OLD_UI("show_old_ui"),

	// stashes the response from the server as to whether this user should be
	// showing the Do not Sell Personal Information ui.
	DO_NOT_SELL("do_not_sell"),

	// stashes a comma delimited string of urls that should be used when testing
	// the ability to look up PO and reverse dns
	TEST_DO_NOT_SELL_URL("test_dns_url"),

	// saves the system time when the app was first run.
	IOS_FIRST_RUN_DATE("ios_first_run_date"),

	// true if the app has consumed an install referrer string, this is used so we can detect
	// if the app was originally launched from a macro link or normal normal launch,
	// so we can make the decision to show or not show the setup wizard, only shown when launched
	// independently
	HAS_CONSUMED_INSTALL_REFERRER("has_consumed_install_referrer"),

	// when false, the global enabled/paused state won't be shown to users
	SHOW_GLOBAL_ENABLED_TOGGLE("show_global_enabled_toggle"),

	// when false, the feature enabled/disabled state won't be shown to users
	SHOW_FEATURES_ENABLED_TOGGLES("show_feature_enabled_toggles"),

	// if the splash screen has been shown prior to any prompt/activation, we skip
	// regular prompts
	HAS_SHOWN_SPLASH_SCREEN("has_shown_splash_screen"),

	// this is set to true when the MMC task is run so that the server knows whether it is appropriate to check
	// if a user can bond based on the state of their service plan
	CHECK_BONDING_ALLOWED("check_bonding_allowed"),

	/**
	 * All SPS
	 * Data Key to indicate the activation code
	 *
	 * Type: String
	 */
	SDK_ACTIVATION_INPUT("sdk_activation_input"),

	/**
	 * Data Key to indicate the type of activation input
	 *
	 * Type: String - "linkcode" or "activationcode"
	 */
	SDK_ACTIVATION_TYPE("sdk_activation_type"),

	/**
	 * Data Key for the authentication state value when the status has changed
	 *
	 * Type: Integer
	 */
	ON_AUTH_CHANGE("on_auth_change"),

	/**
	 * Data Key for the protection status state value when the status has changed
	 *
	 * Type: Integer
	 */
	ON_PROTECTION_STATUS_CHANGE("on_protection_status_change"),

	/**
	 * Data Key to indicate the SPS Entitlement Code's string value
	 * <p>
	 * Type: String
	 */
	SPS_ENTITLEMENTCODE("sps_entitlement_code"),

	/**
	 * Data key to indicate the SPS CAS Domain's string value
	 * <p>
	 * Type: String
	 */
	SPS_CASDOMAIN("sps_cas_domain"),

	/**
	 * Data Key to indicate the SPS Registration ID's string value
	 * <p>
	 * Type: String
	 */
	SPS_REGISTRATIONID("sps_registration_id"),

	/**
	 * Data Key to indicate the SPS information about the device.
	 * <p>
	 * Type: String
	 */
	SPS_DEVICEINFO("sps_device_info"),

	/**
	 * Data Key to indicate the SPS Customer ID's string value
	 * <p>
	 * Type: String
	 */
	SPS_CUSTOMERID("sps_customer_id"),

	/**
	 * Data Key to indicate the SPS Device ID's string value
	 * <p>
	 * Type: String
	 */
	SPS_DEVICEID("sps_device_id"),

	/**
	 * Data Key to indicate the SPS AuthNKey ID's string value
	 * <p>
	 * Type: String
	 */
	SPS_AUTHNKEYID("sps_authn_key_id"),

	/**
	 * Data Key to indicate the SPS Authentication Key
	 * <p>
	 * Type: String
	 */
	SPS_AUTHNKEY("sps_authn_key"),

	/**
	 * Data Key to indicate the SPS Authentication Key Type String value
	 * <p>
	 * Type: String
	 */
	SPS_AUTHNKEYTYPE("sps_authn_key_type"),

	/**
	 * Data Key to indicate the location of the Authorization Token String value
	 * <p>
	 * Type: String
	 */
	SPS_AUTHZTOKEN("sps_authz_token"),

	/**
	 * Data Key to indicate the expiration time in milliseconds for the Authorization Token
	 * <p>
	 * Type: Long
	 */
	SPS_AUTHZTOKEN_EXPIRATION_TIME_MILLIS("sps_authz_token_expiration_time_millis"),

	/**
	 * These refresh-time values are stored in milliseconds, as their names say. Their key strings
	 * follow the underscored sps_ form used by the keys above.
	 */
	SPS_AUTHZTOKENREFRESHTIMEMILLIS("sps_authz_token_refresh_time_millis"),
	SPS_CONFIGREFRESHTIMEMILLIS("sps_config_refresh_time_millis"),

	/**
	 * Data Key representing User First name
	 * <p>
	 * Type: String
	 */
	SPS_USER_FNAME("sps_user_fname"),

	/**
	 * Data Key representing User Last name
	 * <p>
	 * Type: String
	 */
	SPS_USER_LNAME("sps_user_lname"),
	/**
	 * to hold the timestamp of the last report that happened.  this is set by the event reporter
	 */
	SPS_LAST_EVENT_REPORTTIME("sps_last_event"),
	/**
	 * Paired with SPS_LAST_EVENT_REPORTTIME above. Both are short "sps_last_*" strings that must
	 * stay unique.
	 */
	SPS_LAST_STAT_REPORTTIME("sps_last_stat"),

	/** A key to track whether etp is forcing an offnet switch for testing purposes. */
	ETP_FORCE_ONNET_TEST("force_onnet_test"),

	/**
	 * Whether the client version is supported.
	 * <p>
	 * Type: String
	 */
	IS_SUPPORTED_VERSION("is_supported_version"),

	/**
	 * A key to make eventreporting reduce version numbers reported, forcing an
	 * unsupported version to be returned
	 */
	SIMULATE_NOT_SUPPORTED_CLIENT_VERSION("simulate_not_supported_client_version"),

	/**
	 * A handy key to simulate the ability for the server to return a particular status code,
	 * handy for testing responses back from the server.
	 * <p>
	 * "-1" is auto
	 * everything else is the status code it is instructed to return.
	 * <p>
	 * Type: string
	 */
	SIMULATE_STATUS_CODE("simulate_status_code"),

	/**
	 * The time at which DNS stats were last uploaded.
	 * <p>
	 * Type: String
	 */

	SPS_LAST_DNS_STAT_REPORT("sps_last_dns_stat_report"),

	/**
	 * The time at which the sps was started.
	 * <p>
	 * Type: uint32_t (Milliseconds)
	 */
	SPS_OFFNET_START_TIME_MILLIS("sps_offnet_start_time"),

	/**
	 * How long the sps has been offnet
	 * <p>
	 * Type: uint32_t (Milliseconds)
	 */
	SPS_OFFNET_TIME_MILLIS("sps_offnet_time"),

	/**
	 * DNS average response time
	 * <p>
	 * Type: double (Seconds)
	 */
	SPS_AVG_DNS_RESPONSE_TIME("sps_avg_dns_response_time"),

	/**
	 * DNS response count
	 * <p>
	 * Type: uint32_t (count)
	 */
	SPS_DNS_RESPONSE_COUNT("sps_dns_response_count"),

	/**
	 * DNS request count
	 * <p>
	 * Type: uint32_t (count)
	 */
	SPS_REQUEST_COUNT("sps_request_count"),

	/**
	 * DNS block count
	 * <p>
	 * Type: uint32_t (count)
	 */
	SPS_BLOCK_COUNT("sps_block_count"),

	/**
	 * whether current network is bonded.
	 * <p>
	 * Type: bool(true if bonded)
	 */
	IS_PROTECTION_STATUS_ON_NET("is_protection_status_on_net"),

	/**
	 * whether current network is not bonded.
	 * <p>
	 * Type: bool(true if not bonded)
	 */
	IS_PROTECTION_STATUS_OFF_NET("is_protection_status_off_net"),

	/**
	 * Key holding a bool of whether the cas client state and provider state has been determined
	 * to be 'good' (everything is in place)
	 * <p>
	 * Type: bool
	 */
	IS_CASCLIENTSTATE_PROVIDER_GOOD("is_casclientstate_provider_good"),

	/**
	 * whether protection status is suspended.
	 * <p>
	 * Type: bool
	 */
	IS_PROTECTION_STATUS_SUSPENDED("is_protection_status_suspended"),

	/**
	 * an object describing the current authorization token state
	 * <p>
	 * Type: AuthorizationInfo encoded as a JSON string
	 */
	SPS_AUTHZTOKEN_INFO("sps_authztoken_info"),

	/**
	 * An error code to force to be returned in sps dnshandler.  it will be returned for every domain, you'll need to
	 * remove the override and re-enable bonding again.
	 */
	DNS_HANDLER_SIMULATE_ERROR_CODE("dns_handler_simulate_error_code"),

	/**
	 * An error code to force to be returned in sps dnshandler.  it will be returned for every domain, you'll need to
	 * remove the override and re-enable bonding again.  this is persisted because it comes in as a string, or
	 * 'auto', for automatic behavior.
	 */
	DNS_HANDLER_SIMULATE_ERROR_CODE_STRING("dns_handler_simulate_error_code_string"),

	/**
	 * Key to determine whether to simulate whether device is suspended or not
	 */
	SIMULATE_DEVICE_SUSPENDED("simulate_device_suspended"),

	/**
	 * Key to determine whether dns64 is supported
	 */
	DNS64_SUPPORTED("dns64_supported"),

	/**
	 * Key to inform what routes were used for udp during the last known ipv6 tunneling session
	 */
	IPV6_TUNNEL_ROUTES("ipv6_tunnel_routes"),


	/**
	 * Last time an error was received during a transmit.
	 */
	EVENTREPORTER_LAST_ERROR_TIME("eventreporter_last_error_time"),


	/**
	 * when bonding, a hash of the network ID so that we can detect SSID/network changes
	 */
	PROTECTED_NETWORK_ID("protected_network_id"),

	/**
	 * The stored string is spelled "protcted_network_id". It has to stay exactly as written,
	 * because changing it would stop reading values already saved under it.
	 */
	PROTECTED_NETWORK_ID_PREVIOUS("protcted_network_id"),

	/**
	 * PAUSE_APP uses "pausingApp" and this key uses "pause_on_startup". They are separate stored
	 * values.
	 */
	PAUSE_ON_STARTUP("pause_on_startup"),

	/**
	 * set when a problem report is assumed to be required because a user has disabled the vpn
	 */
	FORCE_REPORT_ERROR_ON_DISABLE("check_force_report_error_on_disable"),

	/**
	 * true/false to disable notifications
	 */
	DISABLE_NOTIFICATIONS("disable_notifications"),

	/**
	 * A separate stored value from SIMULATE_IPV6_ENETUNREACH_ERRORS below. Each key string maps to
	 * exactly one constant.
	 */
	DISABLE_IPV6_INTERFACE("disable_ipv6_interface"),

	SIMULATE_IPV6_ENETUNREACH_ERRORS("simulate_ipv6_enetunreach_errors"),

	/**
	 * set to true when a user has been prompted for notifications
	 */
	POST_NOTIFICATION_PERM_PROMPTED("post_notification_permission_prompted"),

	/**
	 * Used for tests, so that we can intentiionally exclude specific IPs
	 */
	EXCLUDED_IPV4("excluded_ipv4"),

	/**
	 * The IPv6 counterpart of EXCLUDED_IPV4. It has its own key string, so the two address
	 * families are stored apart.
	 */
	EXCLUDED_IPV6("excluded_ipv6"),

	/**
	 * pending excluded Ips to subcribe to MMC
	 */
	EXCLUDED_IPS_PENDING("excluded_ip_pending");

	// lookup from the stored key string to its constant
	public static final Map<String, PrefKey> valueLookup;

	static {
		// Built by iterating values() inside the enum's static block, which runs only after every
		// constant has been constructed, so each key string is already set here. If two constants
		// ever shared a key string, put() would keep the later one in declaration order and
		// fromKey() could never return the earlier constant, so key strings must stay unique
		// across the whole enum.
		Map<String, PrefKey> modifiableMap = new HashMap<>();
		for (PrefKey pref : PrefKey.values()) {
			modifiableMap.put(pref.getKey(), pref);
		}
		// Wrapped as unmodifiable so callers of the public field cannot add, remove or remap
		// entries; any put or remove on it throws UnsupportedOperationException. The map is filled
		// once here and never changes afterwards.
		valueLookup = Collections.unmodifiableMap(modifiableMap);
	}

	/**
	 * The literal string persisted in Preferences. Renaming the constant is harmless, but changing
	 * this string orphans any value already stored under the old string, because nothing here maps
	 * old strings to new ones.
	 */
	public final String key;

	PrefKey(String key) {
		this.key = key;
	}

	/**
	 * Reverse lookup from a stored key string to its constant. Returns null for a string no
	 * constant uses, and also for a null argument, since HashMap accepts a null key and no entry
	 * has one; callers must handle null rather than expect an exception. The match is exact and
	 * case-sensitive, so "Enabled" does not find ENABLED.
	 */
	public static PrefKey fromKey(String key) {
		return valueLookup.get(key);
	}

	/**
	 * Same value as the public key field; valueLookup is built through this accessor.
	 */
	public String getKey() {
		return key;
	}

}

/*
 * Maps 318 names to distinct int constants, listed so that the values rise strictly from
 * 2131689472 to 2131689814. The class holds no text, methods or state; each field is only a number
 * that other code can compare, store or pass along. Every field is static final with a literal
 * initializer, which makes it a compile-time constant that javac copies into the class files that
 * use it. A changed value therefore reaches those classes only after they are recompiled. Values
 * mostly step by one, with a few numbers skipped between neighbours.
 */
package app.dimens;

/**
 * Final, so it cannot be subclassed. With no declared constructor it still gets Java's implicit
 * public no-argument constructor, but an instance would carry no fields of its own, since every
 * member is static and is read through the class name.
 */
public final class StringResources {
	/**
	 * The first run of 39 fields is contiguous. abc_action_bar_home_description is 2131689472 and
	 * abc_toolbar_collapse_description, 38 fields later, is 2131689510, so within this run each
	 * value equals the first value plus the field's position.
	 */
	public static final int abc_action_bar_home_description = 2131689472;
	public static final int abc_action_bar_up_description = 2131689473;
	public static final int abc_action_menu_overflow_description = 2131689474;
	public static final int abc_action_mode_done = 2131689475;
	public static final int abc_activity_chooser_view_see_all = 2131689476;
	public static final int abc_activitychooserview_choose_application = 2131689477;
	public static final int abc_capital_off = 2131689478;
	public static final int abc_capital_on = 2131689479;
	/**
	 * Every field here is a constant expression and all values are distinct. Any of them may
	 * therefore serve as a case label in a single switch over an int without causing a
	 * duplicate-label compile error, and a switch compiled against them keeps the numbers, not the
	 * names.
	 */
	public static final int abc_font_family_body_1_material = 2131689480;
	public static final int abc_font_family_body_2_material = 2131689481;
	public static final int abc_font_family_button_material = 2131689482;
	public static final int abc_font_family_caption_material = 2131689483;
	public static final int abc_font_family_display_1_material = 2131689484;
	public static final int abc_font_family_display_2_material = 2131689485;
	public static final int abc_font_family_display_3_material = 2131689486;
	public static final int abc_font_family_display_4_material = 2131689487;
	public static final int abc_font_family_headline_material = 2131689488;
	public static final int abc_font_family_menu_material = 2131689489;
	public static final int abc_font_family_subhead_material = 2131689490;
	public static final int abc_font_family_title_material = 2131689491;
	public static final int abc_menu_alt_shortcut_label = 2131689492;
	public static final int abc_menu_ctrl_shortcut_label = 2131689493;
	public static final int abc_menu_delete_shortcut_label = 2131689494;
	public static final int abc_menu_enter_shortcut_label = 2131689495;
	public static final int abc_menu_function_shortcut_label = 2131689496;
	public static final int abc_menu_meta_shortcut_label = 2131689497;
	public static final int abc_menu_shift_shortcut_label = 2131689498;
	public static final int abc_menu_space_shortcut_label = 2131689499;
	public static final int abc_menu_sym_shortcut_label = 2131689500;
	public static final int abc_prepend_shortcut_label = 2131689501;
	public static final int abc_search_hint = 2131689502;
	public static final int abc_searchview_description_clear = 2131689503;
	public static final int abc_searchview_description_query = 2131689504;
	public static final int abc_searchview_description_search = 2131689505;
	public static final int abc_searchview_description_submit = 2131689506;
	public static final int abc_searchview_description_voice = 2131689507;
	public static final int abc_shareactionprovider_share_with = 2131689508;
	public static final int abc_shareactionprovider_share_with_application = 2131689509;
	public static final int abc_toolbar_collapse_description = 2131689510;
	public static final int activation_error_retryable = 2131689511;
	public static final int activation_failed = 2131689512;
	public static final int already_subscribed = 2131689513;
	/**
	 * 2131689514 is skipped between already_subscribed (2131689513) and aoid (2131689515). Adding
	 * one to a neighbour's value does not always yield the next field, so any arithmetic over
	 * these numbers has to allow for gaps.
	 */
	public static final int aoid = 2131689515;
	/**
	 * Values here never collide with those in IdResources in the same package. The highest value
	 * in this class, 2131689814, sits 196266 below the lowest value there, 2131886080, so an int
	 * from either class identifies its class by range alone.
	 */
	public static final int app_name = 2131689516;
	public static final int appbar_scrolling_view_behavior = 2131689517;
	public static final int apps = 2131689518;
	public static final int auto_secure_disable_cancel = 2131689519;
	public static final int auto_secure_disable_description = 2131689520;
	public static final int auto_secure_disable_ok = 2131689521;
	public static final int auto_secure_disable_title = 2131689522;
	public static final int auto_secure_wifi_detailed = 2131689523;
	public static final int auto_secure_wifi_network = 2131689524;
	public static final int auto_update_wifi_detailed = 2131689525;
	public static final int auto_update_wifi_network = 2131689526;
	public static final int behind_captive_portal = 2131689527;
	public static final int behind_captive_portal_body = 2131689528;
	public static final int block_dialog_block_button = 2131689529;
	public static final int block_dialog_header = 2131689530;
	public static final int block_dialog_proceed_button = 2131689531;
	public static final int block_dialog_prompt = 2131689532;
	public static final int block_safe_dns_error_message = 2131689533;
	public static final int block_safe_dns_error_title = 2131689534;
	public static final int bonding_hot_key = 2131689535;
	public static final int bottom_sheet_behavior = 2131689536;
	public static final int btn_export_stats = 2131689537;
	public static final int btn_vpn = 2131689538;
	public static final int call_state = 2131689539;
	public static final int cancel = 2131689540;
	public static final int cancel_underline = 2131689541;
	public static final int cancelled_subscription_is_valid = 2131689542;
	public static final int ccpa_btn_txt = 2131689543;
	public static final int ccpa_delete_radio_txt = 2131689544;
	public static final int ccpa_request_to_know_radio_txt = 2131689545;
	public static final int ccpa_request_toolbar_title = 2131689546;
	public static final int ccpa_sending = 2131689547;
	public static final int cell_signal_level = 2131689548;
	public static final int cell_state = 2131689549;
	public static final int cellular_blocked_unable_to_bond = 2131689550;
	/**
	 * The second contiguous run ends here. It starts at app_name, 2131689516, and reaches
	 * cf_needs_permission, 35 fields later, at 2131689551, with no skipped number in between.
	 */
	public static final int cf_needs_permission = 2131689551;
	public static final int cf_private = 2131689552;
	public static final int cf_setup = 2131689553;
	public static final int character_counter_content_description = 2131689554;
	public static final int character_counter_pattern = 2131689555;
	public static final int chk_useglobal = 2131689556;
	public static final int clear_blocked_sites = 2131689557;
	public static final int clear_blocked_sites_warning = 2131689558;
	public static final int clear_cache_error = 2131689559;
	public static final int clear_cache_warning = 2131689560;
	public static final int clear_data = 2131689561;
	public static final int clear_max_kbps = 2131689562;
	public static final int clear_stats_error = 2131689563;
	public static final int common_google_play_services_enable_button = 2131689564;
	public static final int common_google_play_services_enable_text = 2131689565;
	public static final int common_google_play_services_enable_title = 2131689566;
	public static final int common_google_play_services_install_button = 2131689567;
	public static final int common_google_play_services_install_text = 2131689568;
	public static final int common_google_play_services_install_title = 2131689569;
	public static final int common_google_play_services_notification_channel_name = 2131689570;
	public static final int common_google_play_services_notification_ticker = 2131689571;
	public static final int common_google_play_services_unknown_issue = 2131689572;
	public static final int common_google_play_services_unsupported_text = 2131689573;
	public static final int common_google_play_services_update_button = 2131689574;
	public static final int common_google_play_services_update_text = 2131689575;
	public static final int common_google_play_services_update_title = 2131689576;
	public static final int common_google_play_services_updating_text = 2131689577;
	public static final int common_google_play_services_wear_update_text = 2131689578;
	public static final int common_open_on_phone = 2131689579;
	public static final int common_signin_button_text = 2131689580;
	public static final int common_signin_button_text_long = 2131689581;
	public static final int connection_state = 2131689582;
	public static final int copy_appdata_prompt = 2131689583;
	public static final int data = 2131689584;
	public static final int data_activity = 2131689585;
	public static final int data_savings_more_emails = 2131689586;
	public static final int data_savings_more_videos = 2131689587;
	public static final int data_savings_more_web_pages = 2131689588;
	public static final int data_savings_unit_saved = 2131689589;
	public static final int default_safe_web_category = 2131689590;
	/**
	 * 2131689591 is skipped, so digit_zero is 2131689592 rather than one above
	 * default_safe_web_category at 2131689590.
	 */
	public static final int digit_zero = 2131689592;
	public static final int dismiss = 2131689593;
	public static final int dns_checkbox_enable_label = 2131689594;
	public static final int dns_error_invalid_ip_address = 2131689595;
	public static final int dns_primary_ip_label = 2131689596;
	public static final int dns_secondary_ip_label = 2131689597;
	public static final int dns_select = 2131689598;
	public static final int do_not_sell_txt = 2131689599;
	public static final int do_not_warn_list = 2131689600;
	public static final int do_not_warn_list_detailed = 2131689601;
	public static final int do_not_warn_list_text = 2131689602;
	public static final int do_not_warn_title = 2131689603;
	public static final int done = 2131689604;
	/**
	 * 2131689605 is skipped after done (2131689604), which puts enable_savings at 2131689606.
	 */
	public static final int enable_savings = 2131689606;
	public static final int enhanced_data_reporting = 2131689607;
	public static final int enhanded_data_reporting_description = 2131689608;
	public static final int error_placeholder = 2131689609;
	public static final int exit_button = 2131689610;
	public static final int exp_date_format = 2131689611;
	public static final int expand_button_title = 2131689612;
	public static final int export_stats_warning = 2131689613;
	public static final int fab_transformation_scrim_behavior = 2131689614;
	public static final int fab_transformation_sheet_behavior = 2131689615;
	public static final int fcm_fallback_notification_channel_label = 2131689616;
	public static final int feature_not_supported_in_version = 2131689617;
	/**
	 * 2131689618 is skipped after feature_not_supported_in_version (2131689617), so forget starts
	 * a new run at 2131689619.
	 */
	public static final int forget = 2131689619;
	public static final int free_trial = 2131689620;
	public static final int free_trial_message = 2131689621;
	public static final int future_savings = 2131689622;
	/**
	 * 2131689623 is skipped, so gcm_fallback_notification_channel_label is 2131689624 rather than
	 * the 2131689623 that would follow future_savings.
	 */
	public static final int gcm_fallback_notification_channel_label = 2131689624;
	/**
	 * Four numbers, 2131689625 through 2131689628, are skipped here, so gotit is 2131689629, five
	 * above the previous field.
	 */
	public static final int gotit = 2131689629;
	public static final int hide_bottom_view_on_scroll_behavior = 2131689630;
	public static final int home_hot_key = 2131689631;
	public static final int hotspots_protected = 2131689632;
	public static final int in_last_30_days = 2131689633;
	public static final int include_with_service_plan = 2131689634;
	public static final int incompatibility_text = 2131689635;
	public static final int init = 2131689636;
	public static final int insufficient_funds_message = 2131689637;
	public static final int last_30_days = 2131689638;
	public static final int launcher_name = 2131689639;
	public static final int learn_more = 2131689640;
	public static final int learn_more_optimize = 2131689641;
	public static final int learn_more_vpn = 2131689642;
	public static final int level_maximum = 2131689643;
	public static final int level_minimum = 2131689644;
	public static final int level_none = 2131689645;
	public static final int level_standard = 2131689646;
	public static final int license_load_timeout = 2131689647;
	public static final int license_privacy_policy = 2131689648;
	public static final int license_service_id = 2131689649;
	public static final int license_terms_conditions = 2131689650;
	public static final int license_terms_conditions_policy = 2131689651;
	public static final int license_type = 2131689652;
	public static final int location = 2131689653;
	public static final int location_permission_dialog_always_allow_message = 2131689654;
	public static final int location_permission_dialog_title = 2131689655;
	public static final int malware = 2131689656;
	public static final int malware_category = 2131689657;
	public static final int manage_subscription = 2131689658;
	public static final int mbs_saved = 2131689659;
	/**
	 * The widest gap in the class falls here. Ten numbers, 2131689660 through 2131689669, lie
	 * between mbs_saved (2131689659) and menu_connection_monitor (2131689670).
	 */
	public static final int menu_connection_monitor = 2131689670;
	public static final int menu_debug = 2131689671;
	public static final int menu_help = 2131689672;
	public static final int menu_settings = 2131689673;
	public static final int monthly = 2131689674;
	public static final int more_info = 2131689675;
	public static final int mtrl_chip_close_icon_content_description = 2131689676;
	public static final int need_read_phone_state_permission = 2131689677;
	public static final int network = 2131689678;
	/**
	 * Value order follows the character order of the names, with uppercase letters sorting before
	 * the underscore. That is why networkStats, 2131689679, comes directly before network_type,
	 * 2131689680, even though network_type reads first by word.
	 */
	public static final int networkStats = 2131689679;
	public static final int network_type = 2131689680;
	public static final int next = 2131689681;
	public static final int no_network_error = 2131689682;
	public static final int no_services_available_message = 2131689683;
	public static final int none = 2131689684;
	public static final int none_category = 2131689685;
	public static final int not_authorized_for_purchase_business_acct_body = 2131689686;
	public static final int not_authorized_for_purchase_consumer_acct_body = 2131689687;
	public static final int not_authorized_for_purchase_title = 2131689688;
	public static final int not_available_body = 2131689689;
	public static final int not_available_btn = 2131689690;
	public static final int not_available_title = 2131689691;
	public static final int not_supported_body = 2131689692;
	public static final int not_supported_btn = 2131689693;
	public static final int not_supported_title = 2131689694;
	public static final int notification_cache_content = 2131689695;
	public static final int notification_cache_disabled_header = 2131689696;
	public static final int notification_cache_header = 2131689697;
	public static final int open_browser = 2131689698;
	public static final int optimize_hot_key = 2131689699;
	public static final int password_toggle_content_description = 2131689700;
	public static final int path_password_eye = 2131689701;
	public static final int path_password_eye_mask_strike_through = 2131689702;
	public static final int path_password_eye_mask_visible = 2131689703;
	public static final int path_password_strike_through = 2131689704;
	public static final int phishing = 2131689705;
	public static final int phishing_category = 2131689706;
	public static final int please_purchase_first = 2131689707;
	public static final int porn_category = 2131689708;
	public static final int pref_cache_body = 2131689709;
	public static final int pref_cache_title = 2131689710;
	public static final int pref_cat_cache = 2131689711;
	public static final int pref_cat_dev = 2131689712;
	public static final int pref_clear_cache = 2131689713;
	public static final int pref_clear_maxkbps = 2131689714;
	public static final int pref_developer_settings = 2131689715;
	public static final int pref_dns_protection = 2131689716;
	public static final int pref_faq = 2131689717;
	public static final int pref_optimization_level = 2131689718;
	public static final int privacy_center_txt = 2131689719;
	/**
	 * 2131689720 is skipped between privacy_center_txt (2131689719) and projected_savings
	 * (2131689721).
	 */
	public static final int projected_savings = 2131689721;
	public static final int protection_level = 2131689722;
	public static final int protection_report = 2131689723;
	public static final int proxy_address = 2131689724;
	public static final int proxy_port = 2131689725;
	public static final int purchase_boolean = 2131689726;
	public static final int purchase_successful = 2131689727;
	public static final int purchase_timeout = 2131689728;
	public static final int re_subscribe_btn = 2131689729;
	public static final int re_subscribe_btn_exp = 2131689730;
	public static final int retry_button = 2131689731;
	public static final int safe_web_category_malware = 2131689732;
	public static final int safe_web_category_phishing = 2131689733;
	public static final int safe_web_category_porn = 2131689734;
	public static final int safe_web_hot_key = 2131689735;
	public static final int saved = 2131689736;
	public static final int savings = 2131689737;
	public static final int savings_in_progress = 2131689738;
	public static final int search = 2131689739;
	public static final int search_menu_title = 2131689740;
	/**
	 * Two numbers, 2131689741 and 2131689742, are skipped, so secure_wifi_hot_key is 2131689743,
	 * three above search_menu_title.
	 */
	public static final int secure_wifi_hot_key = 2131689743;
	public static final int secure_wifi_protection = 2131689744;
	public static final int secure_wifi_title = 2131689745;
	public static final int secure_wifi_turned_off_body = 2131689746;
	public static final int secure_wifi_turned_off_title = 2131689747;
	public static final int secure_wifi_unable_to_process_text = 2131689748;
	public static final int secure_wifi_warning = 2131689749;
	public static final int secure_wifi_warning_detailed = 2131689750;
	public static final int security = 2131689751;
	public static final int service_state = 2131689752;
	public static final int showAgain = 2131689753;
	public static final int speed = 2131689754;
	public static final int speed_comparison = 2131689755;
	public static final int speed_improvement = 2131689756;
	/**
	 * The four state_service fields are adjacent and consecutive, from 2131689757 to 2131689760. A
	 * loop from state_service_started to state_service_stopping inclusive visits exactly these
	 * four values in the order started, starting, stopped, stopping.
	 */
	public static final int state_service_started = 2131689757;
	public static final int state_service_starting = 2131689758;
	public static final int state_service_stopped = 2131689759;
	public static final int state_service_stopping = 2131689760;
	public static final int stats_speed_avg_objects = 2131689761;
	public static final int stats_speed_net_thruput = 2131689762;
	public static final int stats_speed_thruput_increase = 2131689763;
	public static final int stats_speed_total_thruput = 2131689764;
	public static final int status_bar_notification_info_overflow = 2131689765;
	public static final int subscription_license_not_found_message = 2131689766;
	public static final int subscription_license_not_found_title = 2131689767;
	public static final int subscription_success = 2131689768;
	public static final int summary_collapsed_preference_list = 2131689769;
	public static final int these_savings = 2131689770;
	public static final int title_activity_simple_cache_front = 2131689771;
	public static final int title_activity_simple_data_saver = 2131689772;
	public static final int title_activity_simple_safe_web = 2131689773;
	public static final int title_activity_simple_secure_wifi = 2131689774;
	public static final int title_bytes_saved = 2131689775;
	public static final int title_bytes_total = 2131689776;
	public static final int title_cache_to_sd = 2131689777;
	public static final int title_copy_appdata = 2131689778;
	public static final int title_no_data = 2131689779;
	public static final int title_requests_saved = 2131689780;
	public static final int title_requests_total = 2131689781;
	public static final int title_time_series = 2131689782;
	public static final int total_savings = 2131689783;
	public static final int unable_to_retrieve = 2131689784;
	/**
	 * Three numbers, 2131689785 through 2131689787, are skipped, so unsecured_wifi_warning is
	 * 2131689788, four above unable_to_retrieve at 2131689784.
	 */
	public static final int unsecured_wifi_warning = 2131689788;
	public static final int unsecured_wifi_warning_detailed = 2131689789;
	public static final int unsubscribe_detailed = 2131689790;
	public static final int unsubscribed_sucessfully_message = 2131689791;
	public static final int usage_stats_image = 2131689792;
	public static final int used = 2131689793;
	public static final int userActivity = 2131689794;
	/**
	 * v7_preference_off follows userActivity because the character v sorts after u.
	 * validation_error_text then follows v7_preference_on because the digit 7 sorts before the
	 * letter a, which keeps values rising with name order.
	 */
	public static final int v7_preference_off = 2131689795;
	public static final int v7_preference_on = 2131689796;
	public static final int validation_error_text = 2131689797;
	public static final int version = 2131689798;
	public static final int vpn_desc1 = 2131689799;
	public static final int vpn_desc2 = 2131689800;
	public static final int warning_disabled = 2131689801;
	public static final int warning_disabled_detailed = 2131689802;
	public static final int warning_options = 2131689803;
	public static final int warning_unsecured_network = 2131689804;
	public static final int websites = 2131689805;
	public static final int weekly = 2131689806;
	public static final int wifi_boost_boost_by_cellular = 2131689807;
	public static final int wifi_boost_performance_increase = 2131689808;
	public static final int wifi_privacy_notification_content_dcp_accessible = 2131689809;
	public static final int wifi_privacy_notification_content_dcp_not_accessible = 2131689810;
	public static final int wifi_privacy_notification_content_with_ssid = 2131689811;
	public static final int wifi_privacy_notification_header = 2131689812;
	public static final int wifi_signal_level = 2131689813;
	/**
	 * The final and largest value, 2131689814, is positive and lies 15793833 below
	 * Integer.MAX_VALUE. Adding more than that to it in int arithmetic wraps around to a negative
	 * number. Across the ten gaps, 25 numbers between the first and last values go unused, which
	 * accounts for 318 fields spanning 343 numbers.
	 */
	public static final int wifi_state = 2131689814;
}

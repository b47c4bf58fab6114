/*
 * Holds integer ids for drawable resources, rising by one per field in declaration order from
 * 2131230726 to 2131230964; 2131230910 and 2131230915 go to no field. Most fields are set where
 * they are declared. That makes them compile-time constants whose literal is copied into each
 * calling class when it is compiled. The rest are blank finals that the static block at the end
 * fills in, in the same ascending order. Reading one of those from another class triggers
 * initialization of DrawableIds at run time, and they cannot serve as switch case labels. The two
 * kinds interleave, so each static-block value fills a gap between neighbouring inline values.
 */
package app.dimens;

/**
 * Drawable resource ids.
 */

public final class DrawableIds {
    //<editor-fold desc="Drawable Accessors">
    public final static int abc_ab_share_pack_mtrl_alpha =
            2131230726;
    public final static int abc_action_bar_item_background_material =
            2131230727;
    public final static int abc_btn_borderless_material =
            2131230728;
    public final static int abc_btn_check_material =
            2131230729;
    public final static int abc_btn_check_to_on_mtrl_000 =
            2131230730;
    public final static int abc_btn_check_to_on_mtrl_015 =
            2131230731;
    public final static int abc_btn_colored_material =
            2131230732;
    public final static int abc_btn_default_mtrl_shape =
            2131230733;
    public final static int abc_btn_radio_material =
            2131230734;
    public final static int abc_btn_radio_to_on_mtrl_000 =
            2131230735;
    public final static int abc_btn_radio_to_on_mtrl_015 =
            2131230736;
    public final static int abc_btn_switch_to_on_mtrl_00001 =
            2131230737;
    public final static int abc_btn_switch_to_on_mtrl_00012 =
            2131230738;
    public final static int abc_cab_background_internal_bg =
            2131230739;
    public final static int abc_cab_background_top_material =
            2131230740;
    public final static int abc_cab_background_top_mtrl_alpha =
            2131230741;
    public final static int abc_control_background_material =
            2131230742;
    public final static int abc_dialog_material_background =
            2131230743;
    public final static int abc_edit_text_material =
            2131230744;
    public final static int abc_ic_ab_back_material =
            2131230745;
    public final static int abc_ic_arrow_drop_right_black_24dp =
            2131230746;
    public final static int abc_ic_clear_material =
            2131230747;
    public final static int abc_ic_commit_search_api_mtrl_alpha =
            2131230748;
    public final static int abc_ic_go_search_api_material =
            2131230749;
    public final static int abc_ic_menu_copy_mtrl_am_alpha =
            2131230750;
    public final static int abc_ic_menu_cut_mtrl_alpha =
            2131230751;
    public final static int abc_ic_menu_overflow_material =
            2131230752;
    public final static int abc_ic_menu_paste_mtrl_am_alpha =
            2131230753;
    public final static int abc_ic_menu_selectall_mtrl_alpha =
            2131230754;
    public final static int abc_ic_menu_share_mtrl_alpha =
            2131230755;
    public final static int abc_ic_search_api_material =
            2131230756;
    public final static int abc_ic_star_black_16dp =
            2131230757;
    public final static int abc_ic_star_black_36dp =
            2131230758;
    /**
     * The three star sizes and their half-star forms take 2131230757 to 2131230762 in the order
     * 16, 36, 48 each time.
     */
    public final static int abc_ic_star_black_48dp =
            2131230759;
    public final static int abc_ic_star_half_black_16dp =
            2131230760;
    public final static int abc_ic_star_half_black_36dp =
            2131230761;
    public final static int abc_ic_star_half_black_48dp =
            2131230762;
    public final static int abc_ic_voice_search_api_material =
            2131230763;
    public final static int abc_item_background_holo_dark =
            2131230764;
    public final static int abc_item_background_holo_light =
            2131230765;
    public final static int abc_list_divider_material =
            2131230766;
    public final static int abc_list_divider_mtrl_alpha =
            2131230767;
    public final static int abc_list_focused_holo =
            2131230768;
    public final static int abc_list_longpressed_holo =
            2131230769;
    public final static int abc_list_pressed_holo_dark =
            2131230770;
    public final static int abc_list_pressed_holo_light =
            2131230771;
    public final static int abc_list_selector_background_transition_holo_dark =
            2131230772;
    public final static int abc_list_selector_background_transition_holo_light =
            2131230773;
    public final static int abc_list_selector_disabled_holo_dark =
            2131230774;
    public final static int abc_list_selector_disabled_holo_light =
            2131230775;
    public final static int abc_list_selector_holo_dark =
            2131230776;
    public final static int abc_list_selector_holo_light =
            2131230777;
    public final static int abc_menu_hardkey_panel_mtrl_mult =
            2131230778;
    public final static int abc_popup_background_mtrl_mult =
            2131230779;
    public final static int abc_ratingbar_indicator_material =
            2131230780;
    public final static int abc_ratingbar_material =
            2131230781;
    public final static int abc_ratingbar_small_material =
            2131230782;
    public final static int abc_scrubber_control_off_mtrl_alpha =
            2131230783;
    public final static int abc_scrubber_control_to_pressed_mtrl_000 =
            2131230784;
    public final static int abc_scrubber_control_to_pressed_mtrl_005 =
            2131230785;
    public final static int abc_scrubber_primary_mtrl_alpha =
            2131230786;
    public final static int abc_scrubber_track_mtrl_alpha =
            2131230787;
    public final static int abc_seekbar_thumb_material =
            2131230788;
    public final static int abc_seekbar_tick_mark_material =
            2131230789;
    public final static int abc_seekbar_track_material =
            2131230790;
    public final static int abc_spinner_mtrl_am_alpha =
            2131230791;
    public final static int abc_spinner_textfield_background_material =
            2131230792;
    public final static int abc_switch_thumb_material =
            2131230793;
    public final static int abc_switch_track_mtrl_alpha =
            2131230794;
    public final static int abc_tab_indicator_material =
            2131230795;
    public final static int abc_tab_indicator_mtrl_alpha =
            2131230796;
    public final static int abc_text_cursor_material =
            2131230797;
    public final static int abc_text_select_handle_left_mtrl_dark =
            2131230798;
    public final static int abc_text_select_handle_left_mtrl_light =
            2131230799;
    public final static int abc_text_select_handle_middle_mtrl_dark =
            2131230800;
    public final static int abc_text_select_handle_middle_mtrl_light =
            2131230801;
    public final static int abc_text_select_handle_right_mtrl_dark =
            2131230802;
    public final static int abc_text_select_handle_right_mtrl_light =
            2131230803;
    public final static int abc_textfield_activated_mtrl_alpha =
            2131230804;
    public final static int abc_textfield_default_mtrl_alpha =
            2131230805;
    public final static int abc_textfield_search_activated_mtrl_alpha =
            2131230806;
    public final static int abc_textfield_search_default_mtrl_alpha =
            2131230807;
    public final static int abc_textfield_search_material =
            2131230808;
    /**
     * Last of the abc_ run at 2131230809; action_about carries on at 2131230810 with no gap.
     */
    public static final int abc_vector_test =
            2131230809;
    /**
     * Starts an inline run of 34 ids, 2131230810 to 2131230843, that ends at content_save.
     */
    public final static int action_about =
            2131230810;
    public final static int add =
            2131230811;
    public static final int app_logo_darkbg =
            2131230812;
    public static final int app_logo_lightbg =
            2131230813;
    public static final int arrows =
            2131230814;
    public static final int avd_hide_password =
            2131230815;
    public static final int avd_show_password =
            2131230816;
    public static final int background_gradient =
            2131230817;
    public static final int bond_wifi_wifi =
            2131230818;
    public static final int button_border =
            2131230819;
    public static final int cell_tower =
            2131230820;
    public static final int cell_wifi =
            2131230821;
    public static final int cell_wifi_bonding =
            2131230822;
    public static final int clock =
            2131230823;
    /**
     * Begins 19 consecutive common_ ids, 2131230824 to 2131230842, that end with
     * common_google_signin_btn_text_light_normal_background.
     */
    public static final int common_full_open_on_phone =
            2131230824;
    public static final int common_google_signin_btn_icon_dark =
            2131230825;
    public static final int common_google_signin_btn_icon_dark_focused =
            2131230826;
    public static final int common_google_signin_btn_icon_dark_normal =
            2131230827;
    public static final int common_google_signin_btn_icon_dark_normal_background =
            2131230828;
    public static final int common_google_signin_btn_icon_disabled =
            2131230829;
    public static final int common_google_signin_btn_icon_light =
            2131230830;
    public static final int common_google_signin_btn_icon_light_focused =
            2131230831;
    public static final int common_google_signin_btn_icon_light_normal =
            2131230832;
    public static final int common_google_signin_btn_icon_light_normal_background =
            2131230833;
    public static final int common_google_signin_btn_text_dark =
            2131230834;
    public static final int common_google_signin_btn_text_dark_focused =
            2131230835;
    public static final int common_google_signin_btn_text_dark_normal =
            2131230836;
    public static final int common_google_signin_btn_text_dark_normal_background =
            2131230837;
    public static final int common_google_signin_btn_text_disabled =
            2131230838;
    public static final int common_google_signin_btn_text_light =
            2131230839;
    public static final int common_google_signin_btn_text_light_focused =
            2131230840;
    public static final int common_google_signin_btn_text_light_normal =
            2131230841;
    public static final int common_google_signin_btn_text_light_normal_background =
            2131230842;
    /**
     * Highest inline value before the first group of blank finals; the next inline id,
     * design_bottom_navigation_item_background, jumps to 2131230850.
     */
    public static final int content_save =
            2131230843;
    /**
     * The six blank finals from data_saver_off to dbltap_on get 2131230844 to 2131230849 in the
     * static block, exactly the gap between content_save and
     * design_bottom_navigation_item_background. Unlike the inline fields, their values are read
     * when the class is initialized.
     */
    public static final int data_saver_off;
    public static final int data_saver_on;
    public static final int data_saver_vise;
    public static final int dbltap;
    public static final int dbltap_off;
    public static final int dbltap_on;
    /**
     * Inline run of twelve ids, 2131230850 to 2131230861, through graph_optimize_legend_others.
     */
    public static final int design_bottom_navigation_item_background =
            2131230850;
    public static final int design_fab_background =
            2131230851;
    public static final int design_ic_visibility =
            2131230852;
    public static final int design_ic_visibility_off =
            2131230853;
    public static final int design_password_eye =
            2131230854;
    public static final int design_snackbar_background =
            2131230855;
    public static final int feature_round_rect =
            2131230856;
    public static final int gears =
            2131230857;
    public static final int googleg_disabled_color_18 =
            2131230858;
    public static final int googleg_standard_color_18 =
            2131230859;
    public static final int graph_optimize_legend_app_round_background =
            2131230860;
    public static final int graph_optimize_legend_others =
            2131230861;
    /**
     * These two blank finals take 2131230862 and 2131230863, which places
     * hotspots_protected_circle inline at 2131230864.
     */
    public static final int graph_toggle_background_active;
    public static final int graph_toggle_background_both;
    public static final int hotspots_protected_circle =
            2131230864;
    /**
     * From here the ic_action_ ids alternate between kinds. The static block fills 2131230865,
     * 2131230867, 2131230869 to 2131230873, 2131230876 and 2131230878. The inline fields hold
     * 2131230866, 2131230868, 2131230874, 2131230875, 2131230877 and 2131230879 to 2131230881.
     */
    public static final int ic_action_accept;
    public static final int ic_action_back =
            2131230866;
    /**
     * Gets 2131230867, the value between ic_action_back at 2131230866 and ic_action_back_outline
     * at 2131230868.
     */
    public static final int ic_action_back_dark;
    public static final int ic_action_back_outline =
            2131230868;
    /**
     * Five blank finals in a row, ic_action_back_thin_black to ic_action_expand, take 2131230869
     * to 2131230873, so ic_action_info resumes inline at 2131230874.
     */
    public static final int ic_action_back_thin_black;
    public static final int ic_action_cancel;
    public static final int ic_action_clear;
    public static final int ic_action_collapse;
    public static final int ic_action_expand;
    public static final int ic_action_info =
            2131230874;
    public static final int ic_action_more_horiz =
            2131230875;
    /**
     * Set to 2131230876, between ic_action_more_horiz at 2131230875 and ic_action_next_item at
     * 2131230877.
     */
    public static final int ic_action_more_vert;
    public static final int ic_action_next_item =
            2131230877;
    /**
     * Set to 2131230878, just before ic_action_previous_item_white at 2131230879.
     */
    public static final int ic_action_previous;
    public static final int ic_action_previous_item_white =
            2131230879;
    public static final int ic_action_search =
            2131230880;
    public static final int ic_action_settings =
            2131230881;
    /**
     * These three blank finals, ic_action_vpn_key, ic_action_warning and ic_app_others, take
     * 2131230882 to 2131230884; ic_apps_black continues inline at 2131230885.
     */
    public static final int ic_action_vpn_key;
    public static final int ic_action_warning;
    public static final int ic_app_others;
    public static final int ic_apps_black =
            2131230885;
    public static final int ic_arrow_down_24dp =
            2131230886;
    public static final int ic_arrow_downward_black =
            2131230887;
    /**
     * ic_bond_sub_icon and the four ic_bottom_bar_ fields take 2131230888 to 2131230892 in the
     * static block, between ic_arrow_downward_black at 2131230887 and ic_clear_circle at
     * 2131230893.
     */
    public static final int ic_bond_sub_icon;
    public static final int ic_bottom_bar_block_black;
    public static final int ic_bottom_bar_optimize_black;
    public static final int ic_bottom_bar_secure_wifi_black;
    public static final int ic_bottom_bar_wifi_boost_black;
    public static final int ic_clear_circle =
            2131230893;
    public static final int ic_data_black =
            2131230894;
    /**
     * Set to 2131230895, the slot between ic_data_black at 2131230894 and ic_graph_compiling_black
     * at 2131230896.
     */
    public static final int ic_data_usage_black;
    public static final int ic_graph_compiling_black =
            2131230896;
    /**
     * ic_home_black to ic_launcher take 2131230897 to 2131230900, so the ic_mtrl_chip_ run starts
     * inline at 2131230901.
     */
    public static final int ic_home_black;
    public static final int ic_items_blocked_black;
    public static final int ic_items_scanned;
    public static final int ic_launcher;
    public static final int ic_mtrl_chip_checked_black =
            2131230901;
    public static final int ic_mtrl_chip_checked_circle =
            2131230902;
    public static final int ic_mtrl_chip_close_circle =
            2131230903;
    /**
     * Set to 2131230904, between ic_mtrl_chip_close_circle at 2131230903 and ic_notify_silhouette
     * at 2131230905.
     */
    public static final int ic_notification_swf;
    public static final int ic_notify_silhouette =
            2131230905;
    public static final int ic_notify_vpn =
            2131230906;
    /**
     * These three take 2131230907 to 2131230909, right after ic_notify_vpn at 2131230906.
     */
    public static final int ic_optimize_black;
    public static final int ic_secure_wifi_black;
    public static final int ic_security_black_24dp;
    /**
     * Set to 2131230911, two past ic_security_black_24dp at 2131230909, so 2131230910 belongs to
     * no field. The three ic_status_ fields then run to 2131230913, and ic_videos_optimized_black
     * follows at 2131230914.
     */
    public static final int ic_status_disabled;
    public static final int ic_status_enabled_not_running;
    public static final int ic_status_on;
    public static final int ic_videos_optimized_black;
    /**
     * ic_videos_optimized_black and ic_web_black skip one value likewise.
     */
    public static final int ic_web_black =
            2131230916;
    /**
     * The two wifi blank finals take 2131230917 and 2131230918, right after ic_web_black at
     * 2131230916.
     */
    public static final int ic_wifi_accelerated_black;
    public static final int ic_wifi_deadzone_black;
    /**
     * Starts an inline run of 26 ids, 2131230919 to 2131230944, ending at safe_web_bug.
     */
    public static final int icon_wifi_privacy =
            2131230919;
    public static final int icon_wifi_privacy_silhouette =
            2131230920;
    public static final int item_background =
            2131230921;
    public static final int mtrl_snackbar_background =
            2131230922;
    public static final int mtrl_tabs_default_indicator =
            2131230923;
    public static final int navigation_empty_icon =
            2131230924;
    public static final int navigation_refresh =
            2131230925;
    /**
     * The twelve notification_ ids run unbroken from 2131230926 to 2131230937.
     */
    public static final int notification_action_background =
            2131230926;
    public static final int notification_background =
            2131230927;
    public static final int notification_bg =
            2131230928;
    public static final int notification_bg_low =
            2131230929;
    public static final int notification_bg_low_normal =
            2131230930;
    public static final int notification_bg_low_pressed =
            2131230931;
    public static final int notification_bg_normal =
            2131230932;
    public static final int notification_bg_normal_pressed =
            2131230933;
    public static final int notification_icon_background =
            2131230934;
    public static final int notification_template_icon_bg =
            2131230935;
    public static final int notification_template_icon_low_bg =
            2131230936;
    public static final int notification_tile_bg =
            2131230937;
    public static final int notify_panel_notification_icon_bg =
            2131230938;
    public static final int preference_list_divider_material =
            2131230939;
    public static final int progress_drawable =
            2131230940;
    public static final int promo_text_background =
            2131230941;
    public static final int rect_white_fill_dark_border =
            2131230942;
    public static final int round_shape_button =
            2131230943;
    public static final int safe_web_bug =
            2131230944;
    /**
     * safe_web_files to secure_wifi_on take 2131230945 to 2131230950 in the static block, so
     * secure_wifi_protected sits inline at 2131230951.
     */
    public static final int safe_web_files;
    public static final int safe_web_off;
    public static final int safe_web_on;
    public static final int secure_wifi;
    public static final int secure_wifi_off;
    public static final int secure_wifi_on;
    public static final int secure_wifi_protected =
            2131230951;
    /**
     * Set to 2131230952, between secure_wifi_protected at 2131230951 and securewifi at 2131230953.
     */
    public static final int secure_wifi_wifi;
    /**
     * Final inline run of twelve ids, 2131230953 to 2131230964.
     */
    public static final int securewifi =
            2131230953;
    public static final int seekbar_progress_drawable =
            2131230954;
    public static final int simple_button_border =
            2131230955;
    public static final int simple_button_off =
            2131230956;
    public static final int simple_button_on =
            2131230957;
    public static final int simple_circle =
            2131230958;
    public static final int spinner_border =
            2131230959;
    public static final int splash_background =
            2131230960;
    public static final int tooltip_frame_dark =
            2131230961;
    public static final int tooltip_frame_light =
            2131230962;
    public static final int white_divider =
            2131230963;
    /**
     * Highest id in the class.
     */
    public static final int your_ad_here =
            2131230964;
    //</editor-fold>

    static {
        // Each blank final must be assigned exactly once in this block, or the class does not
        // compile. The block runs once, when DrawableIds is initialized. That happens on the first
        // read of any of these fields from another class, so such a read sees the assigned value.
        // Assignments follow declaration order, ascending from 2131230844 to 2131230952.
        data_saver_off = 2131230844;
        data_saver_on = 2131230845;
        data_saver_vise = 2131230846;
        dbltap = 2131230847;
        dbltap_off = 2131230848;
        dbltap_on = 2131230849;
        graph_toggle_background_active = 2131230862;
        graph_toggle_background_both = 2131230863;
        ic_action_accept = 2131230865;
        ic_action_back_dark = 2131230867;
        ic_action_back_thin_black = 2131230869;
        ic_action_cancel = 2131230870;
        ic_action_clear = 2131230871;
        ic_action_collapse = 2131230872;
        ic_action_expand = 2131230873;
        ic_action_more_vert = 2131230876;
        ic_action_previous = 2131230878;
        ic_action_vpn_key = 2131230882;
        ic_action_warning = 2131230883;
        ic_app_others = 2131230884;
        ic_bond_sub_icon = 2131230888;
        ic_bottom_bar_block_black = 2131230889;
        ic_bottom_bar_optimize_black = 2131230890;
        ic_bottom_bar_secure_wifi_black = 2131230891;
        ic_bottom_bar_wifi_boost_black = 2131230892;
        ic_data_usage_black = 2131230895;
        ic_home_black = 2131230897;
        ic_items_blocked_black = 2131230898;
        ic_items_scanned = 2131230899;
        ic_launcher = 2131230900;
        ic_notification_swf = 2131230904;
        ic_optimize_black = 2131230907;
        ic_secure_wifi_black = 2131230908;
        ic_security_black_24dp = 2131230909;
        ic_status_disabled = 2131230911;
        ic_status_enabled_not_running = 2131230912;
        ic_status_on = 2131230913;
        ic_videos_optimized_black = 2131230914;
        ic_wifi_accelerated_black = 2131230917;
        ic_wifi_deadzone_black = 2131230918;
        safe_web_files = 2131230945;
        safe_web_off = 2131230946;
        safe_web_on = 2131230947;
        secure_wifi = 2131230948;
        secure_wifi_off = 2131230949;
        secure_wifi_on = 2131230950;
        secure_wifi_wifi = 2131230952;
    }

}

package app.dimens;

/**
 * Layout resource ids, one field per layout under the same name.
 */
public final class LayoutRes {
    /**
     * Each field name matches its resource name exactly as spelled. Renaming a field does not
     * rename the layout. The ids are read from R when this class is initialized and can differ
     * between builds, so an id must not be persisted.
     */
    public static final int incompatability_dialog = R.layout.incompatability_dialog;
    public static final int activity_settings_main = R.layout.activity_settings_main;
    public static final int activity_simple_icon_text = R.layout.activity_simple_icon_text;
    public static final int activity_splash_simple = R.layout.activity_splash_simple;
    public static final int activity_support_request = R.layout.activity_support_request;
    public static final int activity_title_and_fragment = R.layout.activity_title_and_fragment;
    /**
     * The dialog layout and the layout of its custom title are separate resources, and the two go
     * together.
     */
    public static final int add_security_dialog = R.layout.add_security_dialog;
    public static final int add_security_dialog_title = R.layout.add_security_dialog_title;
    public static final int battery_saver_disabled_dialog = R.layout.battery_saver_disabled_dialog;
    public static final int custom_graph_legend_app_side = R.layout.custom_graph_legend_app_side;
    public static final int custom_graph_legend_label_and_col = R.layout.custom_graph_legend_label_and_col;
    public static final int data_savings_seekbar_preference = R.layout.data_savings_seekbar_preference;
    public static final int data_whitelist_update_activity = R.layout.data_whitelist_update_activity;
    public static final int debug_details_dialog = R.layout.debug_details_dialog;
    public static final int debug_totals_row = R.layout.debug_totals_row;
    /**
     * A shared custom title for dialogs that have no title layout of their own.
     */
    public static final int dialog_title = R.layout.dialog_title;
    public static final int dns_preference = R.layout.dns_preference;
    public static final int fragment_feature_highlights = R.layout.fragment_feature_highlights;
    public static final int fragment_feature_secondary = R.layout.fragment_feature_secondary;
    public static final int fragment_graph_bar_chart = R.layout.fragment_graph_bar_chart;
    public static final int fragment_home = R.layout.fragment_home;
    public static final int item_pref_category = R.layout.item_pref_category;
    public static final int item_setting_global = R.layout.item_setting_global;
    public static final int item_setting_main = R.layout.item_setting_main;
    public static final int list_domain_item = R.layout.list_domain_item;
    public static final int list_header = R.layout.list_header;
    /**
     * The mitm warning comes as a full activity and as a dialog with its own title layout.
     */
    public static final int mitm_warning_activity = R.layout.mitm_warning_activity;
    public static final int mitm_warning_dialog = R.layout.mitm_warning_dialog;
    public static final int mitm_warning_dialog_title = R.layout.mitm_warning_dialog_title;
    public static final int permission_request_dialog = R.layout.permission_request_dialog;
    public static final int radio_preferences = R.layout.radio_preferences;
    public static final int seekbar_preference = R.layout.seekbar_preference;
    public static final int settings = R.layout.settings;
    public static final int setup_wizard = R.layout.setup_wizard;
    public static final int setup_wizard_input_field_and_label = R.layout.setup_wizard_input_field_and_label;
    public static final int simple_data_saver_activity = R.layout.simple_data_saver_activity;
    public static final int simple_safe_web_activity = R.layout.simple_safe_web_activity;
    public static final int simple_secure_wifi_activity = R.layout.simple_secure_wifi_activity;
    public static final int spinner_preference = R.layout.spinner_preference;
    public static final int subscriptions_activity = R.layout.subscriptions_activity;
    public static final int survey_fragment = R.layout.survey_fragment;
    public static final int top_savers_view = R.layout.top_savers_view;
    public static final int two_button_dialog = R.layout.two_button_dialog;
    public static final int unsecured_wifi_network_activity = R.layout.unsecured_wifi_network_activity;
    public static final int version_preference = R.layout.version_preference;
}

/*
 * Holds layout resource ids. The seven blank finals get 2131558400 to 2131558406 in the static
 * block, so they are read at class initialization rather than inlined.
 */
package app.dimens;

/**
 * Layout resource ids.
 */
public final class LayoutIds {

    //<editor-fold desc="Layout Accessors">
    public final static int activity_welviza;
    public final static int activity_debug;
    public final static int activity_home;
    public final static int do_not_warn_list_menu;
    public final static int help_only;
    public final static int pr_only;
    public final static int web;
    //</editor-fold>

    static {
        activity_welviza = 2131558400;
        activity_debug = 2131558401;
        activity_home = 2131558402;
        do_not_warn_list_menu = 2131558403;
        help_only = 2131558404;
        pr_only = 2131558405;
        web = 2131558406;
    }

    /**
     * These two take their values from the matching R.layout fields rather than from literals.
     */
    public static final int vpn_prompt_activity = R.layout.vpn_prompt_activity;
    public static final int activity_method_test = R.layout.activity_method_test;
}

/*
 * Holds fifteen array resource ids, numbered 2130903040 to 2130903054 in declaration order. Ten
 * are set inline, so callers compile the literal in. The other five are blank finals set in the
 * static block. There mmc_names and mmc_values take 2130903046 and 2130903047, between the log
 * level pair and the safe DNS pair.
 */
package app.dimens;

/**
 * Array resource ids.
 */
public final class ArrayIds {

    //<editor-fold desc="Array Accessors">
    public final static int admin_urls = 2130903040;
    public static final int debug_names = 2130903041;
    public static final int debug_values = 2130903042;
    public static final int download_urls = 2130903043;
    public static final int log_level_names = 2130903044;
    public static final int log_level_values = 2130903045;
    public static final int mmc_names;
    public static final int mmc_values;
    public static final int safe_dns_names = 2130903048;
    public static final int safe_dns_values = 2130903049;
    public static final int safe_web_names = 2130903050;
    public static final int safe_web_values = 2130903051;
    public static final int server_region_names;
    public static final int server_region_values;
    public static final int signal_level_names;
//</editor-fold>

    static {
        mmc_names = 2130903046;
        mmc_values = 2130903047;
        server_region_names = 2130903052;
        server_region_values = 2130903053;
        signal_level_names = 2130903054;
    }
}

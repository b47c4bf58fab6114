/*
 * Declares twelve named int constants whose values run consecutively from 2131886080 to
 * 2131886091, one number per field, so no two fields share a value.
 */
package app.dimens;

public final class IdResources {
	/**
	 * Each field is static final with a literal value, so javac inlines it into referencing
	 * classes, which must be recompiled after any renumbering.
	 */
	public static final int app_restrictions = 2131886080;
	public static final int help = 2131886081;
	public static final int more = 2131886082;
	public static final int settings_block = 2131886083;
	public static final int settings_bond = 2131886084;
	public static final int settings_optimize = 2131886085;
	public static final int settings_secure = 2131886086;
	public static final int settingsfragment = 2131886087;
	public static final int simple_data_saver_preference_fragment = 2131886088;
	public static final int simple_safe_web_preference_fragment = 2131886089;
	public static final int simple_secure_wifi_preference_fragment = 2131886090;
	public static final int simple_wifi_boost_preference_fragment = 2131886091;
}

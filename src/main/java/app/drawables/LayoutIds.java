package app.drawables;

/**
 * Layout resource ids, one field per layout under the same name.
 */
public final class LayoutIds {
    public static final int vpn_prompt_activity = R.layout.vpn_prompt_activity;
}

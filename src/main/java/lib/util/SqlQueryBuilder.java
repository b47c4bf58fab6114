package lib.util;

import android.graphics.Color;

/**
 * Colour helper of the screens: whether a colour is light.
 */
public final class SqlQueryBuilder {

    private SqlQueryBuilder() {
    }

    /** Whether the colour is light, so that dark text or icons read on it. */
    public static boolean isLightColor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance >= 0.5;
    }
}

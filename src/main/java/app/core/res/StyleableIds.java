package app.core.res;

/**
 * Styleable ids (custom preference attributes), one field per entry under the same name.
 */
public final class StyleableIds {
    /**
     * The index constants below point into a TypedArray obtained with this array, so they must
     * stay paired with it.
     */
    public static final int[] SeekBarPreferenceCustom = R.styleable.SeekBarPreferenceCustom;
    public static final int SeekBarPreferenceCustom_min = R.styleable.SeekBarPreferenceCustom_min;
    public static final int SeekBarPreferenceCustom_max = R.styleable.SeekBarPreferenceCustom_max;
    public static final int SeekBarPreferenceCustom_progressTextSuffix = R.styleable.SeekBarPreferenceCustom_progressTextSuffix;

    private StyleableIds() {
    }
}

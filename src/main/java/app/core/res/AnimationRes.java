package app.core.res;

/**
 * Animation resource ids, one field per animation under the same name.
 */
public final class AnimationRes {
    public static final int slide_left_in = R.anim.slide_left_in;
    public static final int slide_right_out = R.anim.slide_right_out;

    /**
     * This class holds constants only and is never instantiated.
     */
    private AnimationRes() {
    }
}

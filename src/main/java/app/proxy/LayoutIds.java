package app.proxy;

/**
 * Helper class to access layout identities
 */
public final class LayoutIds {

    public static final int activity_method_test = R.layout.activity_method_test;

    private LayoutIds() {
    }
}

package app.mvp;

/**
 * Parameterized by the view type the presenter drives.
 */
public interface Presenter<V extends MvpView> {

    /**
     * Calls a method on the view
     * @param <V> View that is communicated to
     */
    public interface Callback2<V> {
        /**
         * @param view Given view to apply
         */
        void apply(V view);
    }

    /**
     * The same call to the view under the name bind.
     * @param <V> View that is communicated to
     */
    public interface Callback<V> extends Callback2<V> {
        void bind(V view);

        default void apply(V view) {
            bind(view);
        }
    }

    /**
     * The same call to the view under the name configure.
     * @param <V> View that is communicated to
     */
    public interface ViewAction<V> extends Callback2<V> {
        void configure(V view);

        default void apply(V view) {
            configure(view);
        }
    }

}

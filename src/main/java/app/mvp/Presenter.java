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

}

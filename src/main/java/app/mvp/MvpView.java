package app.mvp;

/**
 * Marker interface for views attached to a presenter
 */
public interface MvpView {
}

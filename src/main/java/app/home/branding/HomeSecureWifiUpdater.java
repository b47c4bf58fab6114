/*
 * Schedules two UI-thread tasks on the attached home view: first the feature row rebuild, then the
 * general status text refresh. It ignores the object passed to apply and reads the view from the
 * presenter's weak reference instead.
 */
package app.home.branding;

import java.lang.ref.WeakReference;

import app.mvp.BaseFragment;
import app.mvp.MvpView;
import app.mvp.Presenter;

public final class HomeSecureWifiUpdater implements Presenter.Callback2
{
    public final HomePresenter presenter;
    
    public HomeSecureWifiUpdater(final HomePresenter presenter) {
        this.presenter = presenter;
    }
    
    @Override
    public final void apply(final Object o) {
        final HomePresenter presenter = this.presenter;
        // Each task is posted only if the view is attached and the weak reference still yields a
        // view. The view is cast to BaseFragment to reach runOnUi.
        if (presenter.isViewAttached()) {
            final WeakReference<HomeView> viewReference = presenter.viewRef;
            final MvpView mvpView = viewReference != null ? viewReference.get() : null;
            if (mvpView != null) {
                ((BaseFragment)mvpView).runOnUi(new HomeBrandingTask(presenter));
            }
        }
        // The second check repeats the lookup, so the refresh task depends on the view's state at
        // this point, independent of the first post.
        final HomePresenter presenter2 = this.presenter;
        if (presenter2.isViewAttached()) {
            final WeakReference<HomeView> viewReference2 = presenter2.viewRef;
            final MvpView mvpView2 = viewReference2 != null ? viewReference2.get() : null;
            if (mvpView2 != null) {
                ((BaseFragment)mvpView2).runOnUi(new HomeRefreshTask(presenter2));
            }
        }
    }
}
